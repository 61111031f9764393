// Stand-in for Minecraft (not served here): a ray from one point to another.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClipContext(Vec3 getFrom, Vec3 getTo, Block block, Fluid fluid, Entity entity) {

    public enum Block { COLLIDER }

    public enum Fluid { NONE }
}
