// Stand-in for Minecraft (not served here): a block, solid or not.
package net.minecraft.world.level.block.state;

public record BlockState(boolean canOcclude) {

    public static final BlockState AIR = new BlockState(false);
    public static final BlockState STONE = new BlockState(true);
}
