// Stand-in for Minecraft (not served here): a ray's hit on a block, or its miss.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {

    public BlockHitResult(Type type, Vec3 location) {
        super(type, location);
    }
}
