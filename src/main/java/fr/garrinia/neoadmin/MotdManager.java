package fr.garrinia.neoadmin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * MOTD animé : rotation {@code entries} toutes les {@code intervalSeconds} secondes, rafraîchie par
 * invalidation du status serveur. Supporte les codes couleur « & » (« && » pour un & littéral),
 * deux lignes, et les variables {online} {max} {tps} {mspt} {ram} {date} {time} {uptime} {version}.
 */
public final class MotdManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final long STARTED = System.currentTimeMillis();

    private static boolean enabled = true;
    private static int intervalSeconds = 6;
    private static volatile int lastIndex = -1;

    /** Paires (ligne 1, ligne 2) brutes : codes & et variables non encore substitués. */
    private static List<String[]> entries = new ArrayList<>();

    private MotdManager() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("neoadmin").resolve("motd.json");
    }

    public static synchronized void load() {
        Path path = file();
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(defaults()), StandardCharsets.UTF_8);
            }
            JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
            intervalSeconds = Math.max(1, json.has("intervalSeconds") ? json.get("intervalSeconds").getAsInt() : 6);

            List<String[]> fresh = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("messages")) {
                JsonArray pair = e.getAsJsonArray();
                fresh.add(new String[]{
                    pair.get(0).getAsString(),
                    pair.size() > 1 ? pair.get(1).getAsString() : ""
                });
            }
            if (!fresh.isEmpty()) entries = fresh;
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("[NeoAdmin] motd.json illisible, valeurs par défaut : {}", e.toString());
        }
    }

    private static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", true);
        root.addProperty("intervalSeconds", 6);
        JsonArray msgs = new JsonArray();
        String[][] defs = {
            {"&6&l✦ SERVEUR EXEMPLE &8» &fSurvie OneBlock", "&e{online}&7/&e{max} &7joueurs en ligne &8· &a{tps} TPS"},
            {"&6&l✦ SERVEUR EXEMPLE &8» &fSaison 1", "&7Casse le bloc, débloque les phases"},
            {"&6&l✦ SERVEUR EXEMPLE &8» &fParty et amis", "&7Joue à plusieurs sur la même île"},
            {"&6&l✦ SERVEUR EXEMPLE &8» &f{time}", "&7Serveur actif depuis &e{uptime} &8· &7{version}"}
        };
        for (String[] def : defs) {
            JsonArray pair = new JsonArray();
            pair.add(def[0]);
            pair.add(def[1]);
            msgs.add(pair);
        }
        root.add("messages", msgs);
        return root;
    }

    public static boolean enabled() {
        return enabled;
    }

    private static int index() {
        return (int) ((System.currentTimeMillis() / 1000 / intervalSeconds) % Math.max(1, entries.size()));
    }

    /** Invalide le cache de status quand le message à afficher change. */
    public static void tick(MinecraftServer server) {
        if (!enabled) return;
        int idx = index();
        if (idx != lastIndex) {
            lastIndex = idx;
            server.invalidateStatus();
        }
    }

    /** Le MOTD rendu pour cet instant (codes § + variables substituées). */
    public static synchronized String render(MinecraftServer server) {
        String[] entry = entries.isEmpty() ? new String[]{"", ""} : entries.get(index());
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        double tps = Math.min(20.0, 1000.0 / Math.max(mspt, 50.0));
        long uptimeSec = (System.currentTimeMillis() - STARTED) / 1000;
        Runtime rt = Runtime.getRuntime();
        String[] out = new String[2];
        for (int i = 0; i < 2; i++) {
            String s = entry[i]
                .replace("{online}", String.valueOf(server.getPlayerCount()))
                .replace("{max}", String.valueOf(server.getMaxPlayers()))
                .replace("{tps}", String.valueOf(Math.round(tps * 10) / 10.0))
                .replace("{mspt}", String.valueOf(Math.round(mspt * 10) / 10.0))
                .replace("{ram}", ((rt.totalMemory() - rt.freeMemory()) / 1_048_576) + " Mo")
                .replace("{time}", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
                .replace("{date}", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .replace("{version}", server.getServerVersion())
                .replace("{uptime}", uptimeSec >= 3600
                    ? (uptimeSec / 3600) + " h " + ((uptimeSec % 3600) / 60) + " min"
                    : (uptimeSec / 60) + " min");
            // && = & littéral affiché ; le reste & = code couleur.
            out[i] = s.replace("&&", "\u0000").replace('&', '§').replace('\u0000', '&');
        }
        return out[0] + "\n" + out[1];
    }
}
