// Stand-in for NeoForge (not served here): an entity teleports.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class EntityTeleportEvent extends Event {

    private final Entity entity;

    public EntityTeleportEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
