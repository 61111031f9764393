// Stand-in for Minecraft (not served here, not rebuilt): a dimension with its players, clock, weather, rules and solid blocks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Models one dimension with a clock, weather flags, game rules and a set of solid positions.
 */
public class ServerLevel {

    private final MinecraftServer server;
    private final ResourceKey dimension;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<BlockPos> solidBlocks = ConcurrentHashMap.newKeySet();
    private final GameRules gameRules = new GameRules();
    private long clockTime;
    private boolean raining;
    public boolean thundering;

    public ServerLevel(MinecraftServer server, String dimension) {
        this.server = server;
        this.dimension = new ResourceKey(Identifier.fromNamespaceAndPath("minecraft", dimension));
    }

    public void tick() {
        clockTime++;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey dimension() {
        return dimension;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(players);
    }

    /** Chunks are loaded two chunks around each player. */
    public ServerChunkCache getChunkSource() {
        // Counts a fixed five-by-five chunk square per player, with overlaps counted once, rather
        // than using the server's view distance.
        Set<BlockPos> chunks = new HashSet<>();
        for (ServerPlayer player : players) {
            BlockPos pos = player.blockPosition();
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    chunks.add(new BlockPos((pos.getX() >> 4) + dx, 0, (pos.getZ() >> 4) + dz));
                }
            }
        }
        return new ServerChunkCache(chunks.size());
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getOverworldClockTime() {
        return server.overworld().clockTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Only stone or air, since the level stores solidity alone.
        return solidBlocks.contains(pos) ? BlockState.STONE : BlockState.AIR;
    }

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.canOcclude()) {
            solidBlocks.add(pos);
        } else {
            solidBlocks.remove(pos);
        }
    }

    /** Walks the ray in steps of 1/20 block: the first solid block met, else a miss at the end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 ray = context.getTo().subtract(context.getFrom());
        Vec3 direction = ray.normalize();
        // Samples points along the ray, so a block it only grazes can be missed; Minecraft walks
        // every block the ray crosses.
        for (double step = 0; step <= ray.length(); step += 0.05) {
            Vec3 point = context.getFrom().add(direction.x * step, direction.y * step, direction.z * step);
            if (solidBlocks.contains(BlockPos.containing(point.x, point.y, point.z))) {
                return new BlockHitResult(HitResult.Type.BLOCK, point);
            }
        }
        return new BlockHitResult(HitResult.Type.MISS, context.getTo());
    }
}
