// Stand-in for Minecraft (not served here): an item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {

    private final ItemStack item;

    public ItemEntity(ItemStack item) {
        super(0.25f, 0.25f);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
