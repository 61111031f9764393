/*
 * Carries out the actions the admin screen sends and builds the server snapshot the screen shows.
 * handleAction checks the sender's permission and validates the fields for each action kind. It
 * then runs the matching server command as the admin, logs the action in the journal and pushes a
 * fresh snapshot back through NeoAdminMod.openPanel. buildStatus reads server, player, rule, list,
 * journal, guard and InfoRegistry data into one JSON object. The in-memory journal is the only
 * shared mutable state, and every read or write of it holds the class monitor.
 */
package fr.garrinia.neoadmin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Exécution des actions demandées par l'écran admin et collecte de l'état
 * temps réel du serveur. Les pseudos, valeurs et nombres sont validés ;
 * l'action "console" exécute la commande saisie avec les droits de l'admin.
 */
public final class AdminActions {
    /**
     * Player names: 1 to 16 ASCII letters, digits or underscores, so a name cannot carry spaces or
     * selector syntax into a command.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Command arguments such as modes, ids or rule names: lowercase only, with ':', '.', '/', '-'
     * allowed, at most 64 characters; "minecraft:speed" passes, "Speed" does not.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("[a-z0-9_:./-]{1,64}");
    /**
     * Optional minus, 1 to 8 integer digits, optional 1 to 3 decimals: "-12.5" passes, "1e3" and
     * "1." do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?[0-9]{1,8}(\\.[0-9]{1,3})?");

    /**
     * Set when the class loads, so the reported "uptime" counts from then rather than from JVM
     * start.
     */
    private static final long START_MILLIS = System.currentTimeMillis();
    /**
     * Newest entry first and capped at 200 lines; guarded by the AdminActions class monitor,
     * shared by appendJournal and buildStatus.
     */
    private static final ArrayDeque<String> journal = new ArrayDeque<>();

    private AdminActions() {
    }

    /**
     * Used both to gate actions and panel pushes and to fill each player's "op" flag in the
     * snapshot.
     */
    public static boolean hasAdminPermission(ServerPlayer player) {
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }

    /**
     * The source stack is built from the admin, so each command succeeds or fails with that
     * player's own permissions.
     */
    private static void runServerCommand(ServerPlayer player, String command) {
        player.level().getServer().getCommands()
                .performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /**
     * A missing "p" becomes "", which fails the pattern, so absent and malformed names throw the
     * same exception.
     */
    private static String requirePlayerName(JsonObject action) {
        String name = action.has("p") ? action.get("p").getAsString() : "";
        if (!NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("pseudo invalide");
        }
        return name;
    }

    private static String requireValue(JsonObject action, String key) {
        String value = action.has(key) ? action.get(key).getAsString() : "";
        if (!VALUE_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("valeur invalide");
        }
        return value;
    }

    /**
     * Only this check trims, so " 12 " is accepted as "12".
     */
    private static String requireNumber(JsonObject action, String key) {
        String value = action.has(key) ? action.get(key).getAsString().trim() : "";
        if (!NUMBER_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("nombre invalide");
        }
        return value;
    }

    /**
     * Timestamp drops nanoseconds and the 'T', giving e.g. "2024-01-01 12:00:00  entry"; after the
     * 201st entry the oldest is removed.
     */
    private static synchronized void appendJournal(String entry) {
        String line = LocalDateTime.now().withNano(0).toString().replace("T", " ") + "  " + entry;
        journal.addFirst(line);
        while (journal.size() > 200) {
            journal.removeLast();
        }
        // Copie persistante (best effort) dans config/neoadmin/journal.log.
        try {
            // Any IOException is swallowed, so a failed disk write never stops the action, and the
            // in-memory entry above is already recorded.
            Path dir = FMLPaths.CONFIGDIR.get().resolve("neoadmin");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("journal.log"),
                    line + "\n",
                    StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /**
     * Free text is never rejected: newlines become spaces, it is trimmed, and anything past 200
     * characters is cut; a missing key gives "".
     */
    private static String optionalText(JsonObject action, String key) {
        String value = action.has(key) ? action.get(key).getAsString().replace("\n", " ").trim() : "";
        return value.length() > 200 ? value.substring(0, 200) : value;
    }

    /**
     * Any IllegalArgumentException from the require* helpers propagates to the caller before a
     * command runs, and skips both the journal entry and the state push.
     */
    public static void handleAction(ServerPlayer admin, JsonObject action) {
        if (!hasAdminPermission(admin)) {
            admin.sendSystemMessage(Component.literal("§c[NeoAdmin] Droits insuffisants."));
            return;
        }
        // A missing "a" gives "", which matches no case and falls to the default branch.
        String kind = action.has("a") ? action.get("a").getAsString() : "";
        boolean pushState = true;
        switch (kind) {
            case "refresh" -> {}
            // The arguments are concatenated before runServerCommand is called, so a bad name
            // throws before anything executes; the reason is appended only when it is non-empty.
            case "kick" -> runServerCommand(admin, "kick " + requirePlayerName(action)
                    + (optionalText(action, "r").isEmpty() ? "" : " " + optionalText(action, "r")));
            case "ban" -> runServerCommand(admin, "ban " + requirePlayerName(action)
                    + (optionalText(action, "r").isEmpty() ? "" : " " + optionalText(action, "r")));
            case "pardon" -> runServerCommand(admin, "pardon " + requirePlayerName(action));
            case "op" -> runServerCommand(admin, "op " + requirePlayerName(action));
            case "deop" -> runServerCommand(admin, "deop " + requirePlayerName(action));
            case "gm" -> runServerCommand(admin,
                    "gamemode " + requireValue(action, "m") + " " + requirePlayerName(action));
            case "tp_to" -> runServerCommand(admin,
                    "tp " + admin.getGameProfile().name() + " " + requirePlayerName(action));
            case "tp_here" -> runServerCommand(admin,
                    "tp " + requirePlayerName(action) + " " + admin.getGameProfile().name());
            case "heal" -> runServerCommand(admin,
                    "effect give " + requirePlayerName(action) + " minecraft:instant_health 1 10 true");
            case "feed" -> runServerCommand(admin,
                    "effect give " + requirePlayerName(action) + " minecraft:saturation 1 20 true");
            case "clear" -> runServerCommand(admin, "clear " + requirePlayerName(action));
            case "kill" -> runServerCommand(admin, "kill " + requirePlayerName(action));
            case "time" -> runServerCommand(admin, "time set " + requireValue(action, "v"));
            case "weather" -> runServerCommand(admin, "weather " + requireValue(action, "v"));
            case "difficulty" -> runServerCommand(admin, "difficulty " + requireValue(action, "v"));
            case "gamerule" -> runServerCommand(admin,
                    "gamerule " + requireValue(action, "r") + " " + requireValue(action, "v"));
            // Duration is fixed at 600; the amplifier defaults to "0" and is validated only when
            // "amp" is present.
            case "effect" -> runServerCommand(admin,
                    "effect give " + requirePlayerName(action) + " " + requireValue(action, "e")
                            + " 600 "
                            + (action.has("amp") ? requireNumber(action, "amp") : "0") + " true");
            case "effect_clear" -> runServerCommand(admin, "effect clear " + requirePlayerName(action));
            case "give" -> {
                // The number is parsed and truncated, then clamped to 1..2304 (64 × 36): "3.7"
                // gives 3, "0" gives 1, "5000" gives 2304.
                int amount = Math.max(1, Math.min(64 * 36, (int) Double.parseDouble(requireNumber(action, "n"))));
                runServerCommand(admin,
                        "give " + requirePlayerName(action) + " " + requireValue(action, "i") + " " + amount);
            }
            case "tp_xyz" -> runServerCommand(admin,
                    "tp " + admin.getGameProfile().name() + " " + requireNumber(action, "x")
                            + " " + requireNumber(action, "y") + " " + requireNumber(action, "z"));
            case "tp_spawn" -> runServerCommand(admin, "tp " + requirePlayerName(action) + " 0 100 0");
            case "setworldspawn" -> runServerCommand(admin, "setworldspawn");
            case "border" -> runServerCommand(admin, "worldborder set " + requireNumber(action, "v"));
            case "clean_items" -> runServerCommand(admin, "kill @e[type=item]");
            case "clean_xp" -> runServerCommand(admin, "kill @e[type=experience_orb]");
            // Backslashes and double quotes are removed so the text stays inside the JSON string
            // literal of the title component.
            case "title" -> runServerCommand(admin,
                    "title @a title {\"text\":\"" + optionalText(action, "t").replace("\\", "").replace("\"", "") + "\"}");
            case "say" -> runServerCommand(admin, "say " + optionalText(action, "t"));
            case "whitelist_on" -> runServerCommand(admin, "whitelist on");
            case "whitelist_off" -> runServerCommand(admin, "whitelist off");
            case "whitelist_add" -> runServerCommand(admin, "whitelist add " + requirePlayerName(action));
            case "whitelist_remove" -> runServerCommand(admin, "whitelist remove " + requirePlayerName(action));
            case "guard_reset" -> AnticheatGuard.clearPlayer(requirePlayerName(action));
            case "guard_reset_all" -> AnticheatGuard.clearAll();
            case "save" -> runServerCommand(admin, "save-all");
            // No snapshot is pushed after stop, since the server is shutting down.
            case "stop" -> { runServerCommand(admin, "stop"); pushState = false; }
            case "console" -> {
                String command = optionalText(action, "c");
                // One leading slash is stripped so "/time set day" and "time set day" behave
                // alike; an empty command is silently ignored.
                if (command.startsWith("/")) {
                    command = command.substring(1);
                }
                if (!command.isEmpty()) {
                    runServerCommand(admin, command);
                }
            }
            default -> {
                // Actions joueur des panels externes (InfoRegistry).
                var playerHandler = InfoRegistry.playerProviders.get(kind);
                if (playerHandler != null) {
                    playerHandler.accept(admin, action);
                } else {
                    admin.sendSystemMessage(Component.literal("§c[NeoAdmin] Action inconnue : " + kind));
                }
            }
        }
        // refresh, close and ready are not logged, so routine screen traffic does not fill the
        // 200-line journal.
        if (!kind.equals("refresh") && !kind.equals("close") && !kind.equals("ready")) {
            // Detail priority is p, then r with an optional "=v", then c shown with a slash; for
            // gamerule with r=doFireTick, v=false the entry ends "gamerule doFireTick=false".
            String detail = action.has("p") ? " " + action.get("p").getAsString()
                    : action.has("r") ? " " + action.get("r").getAsString() + (action.has("v") ? "=" + action.get("v").getAsString() : "")
                    : action.has("c") ? " /" + action.get("c").getAsString() : "";
            appendJournal(admin.getGameProfile().name() + " : " + kind + detail);
        }
        // open=false sends the updated snapshot without reopening the screen.
        if (pushState) {
            NeoAdminMod.openPanel(admin, false);
        }
    }

    /** Collecte l'état temps réel du serveur pour l'écran admin. */
    public static JsonObject buildStatus(ServerPlayer requester) {
        // The server is reached through the requester, whose permission is checked by openPanel
        // before this is called.
        MinecraftServer server = requester.level().getServer();
        JsonObject status = new JsonObject();
        status.addProperty("me", requester.getGameProfile().name());

        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("version", server.getServerVersion());
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        serverInfo.addProperty("mspt", Math.round(mspt * 10) / 10.0);
        // TPS is derived from the average tick time: mspt 25 is floored to 50, giving 20.0; mspt
        // 80 gives 1000/80 = 12.5. Values are rounded to one decimal, e.g. 12.34 → 12.3.
        serverInfo.addProperty("tps", Math.round(Math.min(20.0, 1000.0 / Math.max(mspt, 50.0)) * 10) / 10.0);
        Runtime runtime = Runtime.getRuntime();
        // Heap figures are in MiB; used is allocated minus free, not the maximum.
        serverInfo.addProperty("ramUsed", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024));
        serverInfo.addProperty("ramMax", runtime.maxMemory() / (1024 * 1024));
        serverInfo.addProperty("uptime", (System.currentTimeMillis() - START_MILLIS) / 1000);
        // Uptime JVM (le nôtre ne compte que depuis le chargement de cette classe).
        serverInfo.addProperty("jvmUptime", java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
        serverInfo.addProperty("players", server.getPlayerCount());
        serverInfo.addProperty("maxPlayers", server.getMaxPlayers());
        serverInfo.addProperty("whitelist", server.getPlayerList().isUsingWhitelist());
        ServerMetrics.appendServerStats(server, serverInfo);
        status.add("server", serverInfo);

        JsonArray players = new JsonArray();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", player.getGameProfile().name());
            entry.addProperty("uuid", player.getUUID().toString());
            entry.addProperty("mode", player.isCreative() ? "creative" : player.isSpectator() ? "spectator" : "survival");
            entry.addProperty("hp", Math.round(player.getHealth()));
            entry.addProperty("food", player.getFoodData().getFoodLevel());
            entry.addProperty("ping", player.connection.latency());
            entry.addProperty("x", player.blockPosition().getX());
            entry.addProperty("y", player.blockPosition().getY());
            entry.addProperty("z", player.blockPosition().getZ());
            entry.addProperty("op", hasAdminPermission(player));
            ServerMetrics.appendPlayerStats(player, entry);
            players.add(entry);
        }
        status.add("players", players);

        JsonArray rules = new JsonArray();
        GameRules gameRules = requester.level().getGameRules();
        gameRules.availableRules()
                .filter(rule -> rule.valueClass() == Boolean.class)
                .forEach(rule -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", rule.id());
                    entry.addProperty("v", (Boolean) gameRules.get(rule));
                    rules.add(entry);
                });
        status.add("rules", rules);

        // Heure du jour dans [0, 24000[.
        status.addProperty("timeTicks", ((server.overworld().getOverworldClockTime() % 24000L) + 24000L) % 24000L);
        status.addProperty("difficulty", server.getWorldData().getDifficulty().name().toLowerCase());
        ServerLevel overworld = server.overworld();
        status.addProperty("weather", overworld.isThundering() ? "thunder" : overworld.isRaining() ? "rain" : "clear");

        status.add("bans", toJsonArray(server.getPlayerList().getBans().getUserList()));
        status.add("whitelistNames", toJsonArray(server.getPlayerList().getWhiteListNames()));
        status.add("ops", toJsonArray(server.getPlayerList().getOps().getUserList()));

        JsonArray journalArray = new JsonArray();
        // Same monitor as the synchronized appendJournal, so the deque is never read while it is
        // being changed; the first 80 are the newest.
        synchronized (AdminActions.class) {
            journal.stream().limit(80).forEach(journalArray::add);
        }
        status.add("journal", journalArray);

        status.add("guard", AnticheatGuard.snapshot(server));

        // Séries globales fournies par les autres mods.
        JsonArray extServer = new JsonArray();
        for (var serverProvider : InfoRegistry.serverProviders.entrySet()) {
            // Each provider is wrapped alone, so one throwing RuntimeException drops only its own
            // group and the other groups are still sent.
            try {
                JsonObject seriesObject = new JsonObject();
                seriesObject.addProperty("group", serverProvider.getKey());
                seriesObject.add("stats", serverProvider.getValue().apply(server));
                extServer.add(seriesObject);
            } catch (RuntimeException ignored) {
            }
        }
        status.add("extStats", extServer);

        // Panels externes : boutons.
        JsonArray extButtons = new JsonArray();
        for (var externalEntry : InfoRegistry.entries) {
            JsonObject button = new JsonObject();
            button.addProperty("group", externalEntry.name());
            button.addProperty("label", externalEntry.title());
            button.addProperty("id", externalEntry.group());
            extButtons.add(button);
        }
        status.add("extButtons", extButtons);
        return status;
    }

    /**
     * Copies the names in array order; an empty array gives an empty JsonArray.
     */
    private static JsonArray toJsonArray(String[] names) {
        JsonArray array = new JsonArray();
        for (String name : names) {
            array.add(name);
        }
        return array;
    }
}
