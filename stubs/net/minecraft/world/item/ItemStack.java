// Stand-in for Minecraft (not served here): a stack of one item, with that item's stack limit.
package net.minecraft.world.item;

public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0, 64);

    private final String item;
    private final int count;
    private final int maxStackSize;

    public ItemStack(String item, int count, int maxStackSize) {
        this.item = item;
        this.count = count;
        this.maxStackSize = maxStackSize;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isEmpty() {
        return count <= 0;
    }
}
