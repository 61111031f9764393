package fr.garrinia.neoadmin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Métriques serveur : CPU instantané (JMX), nombre de threads, pic de joueurs simultanés, taille
 * du monde (scan disque mis en cache 2 min), stats par dimension (entités, chunks chargés) et
 * l'historique TPS/MSPT/joueurs/RAM des derniers échantillons.
 *
 * <p>L'historique est alimenté via {@link #recordSample} et reste en mémoire. Le CPU est la charge
 * de <b>toute la JVM</b>, pas un pourcentage de core par joueur.
 */
public final class ServerMetrics {

    /**
     * Only the newest 90 samples are kept; recordSample drops older ones from the front.
     */
    private static final int HISTORY_SIZE = 90;

    private static final ArrayDeque<double[]> history = new ArrayDeque<>();
    private static int peakPlayers;
    private static long lastWorldCheck;
    private static long cachedWorldMb;

    private ServerMetrics() {}

    /** Ajoute un échantillon [TPS, MSPT, joueurs, ram%] à l'historique. */
    public static void recordSample(MinecraftServer server) {
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        // TPS is derived from MSPT and capped at 20: 80 ms gives 12.5, while anything under 50 ms
        // counts as 50 and gives 20.
        double tps = Math.min(20.0, 1000.0 / Math.max(mspt, 50.0));
        Runtime rt = Runtime.getRuntime();
        int players = server.getPlayerCount();
        peakPlayers = Math.max(peakPlayers, players);
        // RAM share is measured against maxMemory, so 2048 MiB used of a 4096 MiB max records 50.
        // The order here is the column order of the history rows.
        history.addLast(new double[]{tps, mspt, players, (rt.totalMemory() - rt.freeMemory()) * 100.0 / rt.maxMemory()});
        while (history.size() > HISTORY_SIZE) history.removeFirst();
    }

    private static long directorySize(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException | RuntimeException e) {
            // Any read error, including a file vanishing during the walk, yields 0, and that 0 is
            // then cached like a real size.
            return 0;
        }
    }

    /** Remplit l'objet JSON avec les métriques serveur et l'historique. */
    public static void appendServerStats(MinecraftServer server, JsonObject serverInfo) {
        // CPU de la JVM (entier 0-100, -1 si indisponible) via le MXBean com.sun.
        if (java.lang.management.ManagementFactory.getOperatingSystemMXBean()
                instanceof com.sun.management.OperatingSystemMXBean os) {
            double cpu = os.getProcessCpuLoad();
            // Process load is a 0-1 fraction, negative when unavailable: 0.375 becomes 38. The key
            // is absent if the MXBean is not the com.sun one.
            serverInfo.addProperty("cpu", cpu < 0 ? -1 : Math.round(cpu * 100));
        }
        serverInfo.addProperty("threads", java.lang.management.ManagementFactory.getThreadMXBean().getThreadCount());
        serverInfo.addProperty("peakPlayers", peakPlayers);

        long now = System.currentTimeMillis();
        // The disk walk runs at most once per 2 minutes; lastWorldCheck starts at 0, so the first
        // call always scans.
        if (now - lastWorldCheck > 120_000) {
            lastWorldCheck = now;
            cachedWorldMb = directorySize(server.getWorldPath(LevelResource.ROOT)) / 1_048_576;
        }
        serverInfo.addProperty("worldMb", cachedWorldMb);

        JsonArray dims = new JsonArray();
        int totalEntities = 0;
        int totalChunks = 0;
        for (ServerLevel level : server.getAllLevels()) {
            JsonObject d = new JsonObject();
            int entities = 0;
            for (net.minecraft.world.entity.Entity ignored : level.getAllEntities()) entities++;
            int chunks = level.getChunkSource().getLoadedChunksCount();
            d.addProperty("name", level.dimension().identifier().getPath());
            d.addProperty("entities", entities);
            d.addProperty("chunks", chunks);
            d.addProperty("players", level.players().size());
            dims.add(d);
            totalEntities += entities;
            totalChunks += chunks;
        }
        serverInfo.add("dims", dims);
        serverInfo.addProperty("entities", totalEntities);
        serverInfo.addProperty("chunks", totalChunks);

        JsonArray hist = new JsonArray();
        for (double[] s : history) {
            JsonArray row = new JsonArray();
            // One decimal: 19.96 becomes 20.0.
            for (double v : s) row.add(Math.round(v * 10) / 10.0);
            hist.add(row);
        }
        serverInfo.add("history", hist);
    }

    /** Remplit l'objet JSON avec les stats du joueur. */
    public static void appendPlayerStats(ServerPlayer sp, JsonObject p) {
        ServerStatsCounter s = sp.getStats();
        // Play time is in ticks: 72000 ticks make 60 minutes.
        p.addProperty("playMin", s.getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 20 / 60);
        p.addProperty("deaths", s.getValue(Stats.CUSTOM.get(Stats.DEATHS)));
        p.addProperty("mobKills", s.getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)));
        p.addProperty("playerKills", s.getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS)));
        long cm = s.getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM)) + s.getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM));
        // Centimetres to km with one decimal: 123456 cm becomes 1.2.
        p.addProperty("walkKm", Math.round(cm / 10000.0) / 10.0);
        p.addProperty("dmgDealt", Math.round(s.getValue(Stats.CUSTOM.get(Stats.DAMAGE_DEALT)) / 20.0));
        p.addProperty("xp", sp.experienceLevel);
        p.addProperty("dim", sp.level().dimension().identifier().getPath());
    }
}
