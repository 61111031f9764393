// Stand-in for Minecraft (not served here): an entity's id, position, look, box and movement flags; the host sets the position
// and the ground flag as the game's physics would.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {

    protected UUID uuid = UUID.randomUUID();
    private final float width;
    private final float height;
    private Vec3 position = new Vec3(0, 64, 0);
    private float yRot;
    private float xRot;
    public boolean onGround = true;
    private boolean inWater;
    private boolean inLava;
    private boolean climbing;
    private boolean swimming;
    private boolean passenger;
    private boolean fallFlying;

    public Entity(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 getEyePosition() {
        return position.add(0, height * 0.9, 0);
    }

    /** Unit vector of the look: yaw 0 faces +Z, yaw 90 faces -X, pitch 90 faces down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public AABB getBoundingBox() {
        return new AABB(position.x - width / 2, position.y, position.z - width / 2,
                position.x + width / 2, position.y + height, position.z + width / 2);
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean onClimbable() {
        return climbing;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isPassenger() {
        return passenger;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }
}
