// Stand-in for Minecraft (not served here): what a ray met, and where.
package net.minecraft.world.phys;

public abstract class HitResult {

    private final Type type;
    private final Vec3 location;

    protected HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type getType() {
        return type;
    }

    public Vec3 getLocation() {
        return location;
    }

    public enum Type { MISS, BLOCK }
}
