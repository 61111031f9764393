// Stand-in for Minecraft (not served here): an axis-aligned box.
package net.minecraft.world.phys;

public class AABB {

    private final Vec3 min;
    private final Vec3 max;

    public AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.min = new Vec3(minX, minY, minZ);
        this.max = new Vec3(maxX, maxY, maxZ);
    }

    public Vec3 getCenter() {
        return min.add(max.x, max.y, max.z).scale(0.5);
    }

    /** Squared distance from the point to the nearest point of the box (0 inside). */
    public double distanceToSqr(Vec3 point) {
        double dx = Math.max(Math.max(min.x - point.x, point.x - max.x), 0);
        double dy = Math.max(Math.max(min.y - point.y, point.y - max.y), 0);
        double dz = Math.max(Math.max(min.z - point.z, point.z - max.z), 0);
        return dx * dx + dy * dy + dz * dz;
    }
}
