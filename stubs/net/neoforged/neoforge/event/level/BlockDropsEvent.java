// Stand-in for NeoForge (not served here): a broken block drops its items.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class BlockDropsEvent extends Event {

    private final BlockPos pos;
    private final Entity breaker;

    public BlockDropsEvent(BlockPos pos, Entity breaker) {
        this.pos = pos;
        this.breaker = breaker;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Entity getBreaker() {
        return breaker;
    }
}
