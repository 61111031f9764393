// Stand-in for Minecraft's server (not served here, not rebuilt): its levels, players, commands and tick time.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.LongStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds three fixed levels, a player list, commands and world data, and keeps the last hundred
 * tick durations in a ring for the average.
 */
public abstract class MinecraftServer {

    private final Path worldPath = FMLPaths.GAMEDIR.get().resolve("world");
    private final List<ServerLevel> levels = List.of(new ServerLevel(this, "overworld"),
            new ServerLevel(this, "the_nether"), new ServerLevel(this, "the_end"));
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final WorldData worldData = new WorldData();
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;

    protected MinecraftServer() {
        try {
            Files.createDirectories(worldPath);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Host: one server tick, whose duration feeds the average tick time. */
    public void tickServer() {
        long start = System.nanoTime();
        // Only the overworld advances here, whereas Minecraft ticks every level.
        overworld().tick();
        playerList.getPlayers().forEach(player -> player.getStats().increment(Stats.PLAY_TIME, 1));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public long getAverageTickTimeNanos() {
        return LongStream.of(tickTimesNanos).sum() / tickTimesNanos.length;
    }

    public String getServerVersion() {
        return "26.1";
    }

    public String getMotd() {
        return "A Minecraft Server";
    }

    /** The server-list status is rebuilt at once: its MOTD is printed. */
    public void invalidateStatus() {
        System.out.println("[liste des serveurs] " + getMotd().replace("\n", "\n[liste des serveurs] "));
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public int getMaxPlayers() {
        // Fixed, unlike Minecraft, which takes the limit from its player list.
        return 20;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Serveur", null, 4, text -> System.out.println("[console] " + text));
    }
}
