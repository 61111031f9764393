package fr.garrinia.neoadmin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fr.garrinia.neoadmin.client.AdminSession;
import fr.garrinia.neoadmin.crypto.AdminDataPayload;
import fr.garrinia.neoadmin.crypto.AesGcm;
import fr.garrinia.neoadmin.network.ModReportPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Anticheat côté serveur.
 *
 * Chaque signal ajoute du score de suspicion ; le score descend d'un point par minute.
 * Le mod NeoAdmin côté joueur envoie un rapport chiffré de ses mods et de ses clics.
 */
public final class AnticheatGuard {
    /**
     * Pretty printing keeps the guard.json that is written back readable and editable by hand.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public static GuardConfig config = new GuardConfig();
    private static final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    /** Historique (anneau) de tous les signalements, pour le panneau Guard. */
    private static final ArrayDeque<String> recentEvents = new ArrayDeque<>();
    /** Registre des sanctions infligées automatiquement (ban / kick), conservé. */
    private static final ArrayDeque<String> reportLog = new ArrayDeque<>();
    private static long lastDecayTime = System.currentTimeMillis();

    private static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve("neoadmin");
    }

    public static void loadConfig() {
        try {
            Files.createDirectories(configDir());
            Path file = configDir().resolve("guard.json");
            if (Files.exists(file)) {
                // Gson returns null for an empty file, which the next line handles; fields absent
                // from the file keep their initializer values.
                config = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), GuardConfig.class);
            }
            if (config == null) config = new GuardConfig();
            // Writing the file back adds any new fields, with their defaults, to an older
            // guard.json.
            Files.writeString(file, gson.toJson(config), StandardCharsets.UTF_8);
            Path rep = configDir().resolve("guard-reports.log");
            // Reports are seeded only while the in-memory log is empty, so calling loadConfig
            // again does not duplicate entries.
            if (Files.exists(rep) && reportLog.isEmpty()) {
                // Lines are read oldest first and pushed to the head, so the newest ends up first,
                // the same order punish uses.
                try {
                    List<String> lines = Files.readAllLines(rep, StandardCharsets.UTF_8);
                    // Mémoriser les 100 dernières sanctions pour le panneau.
                    for (int i = Math.max(0, lines.size() - 100); i < lines.size(); i++) reportLog.addFirst(lines.get(i));
                } catch (IOException ignored) {
                    // registre illisible : la config lue reste en place.
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any other failure resets the config to defaults.
            config = new GuardConfig(); // config illisible : on garde les garde-fous sûrs par défaut
        }
    }

    /** Créatifs et spectateurs sont exemptés (les admins aussi, selon la config). */
    private static boolean isExempt(ServerPlayer player) {
        if (!config.enabled) return true;
        if (player.isCreative() || player.isSpectator()) return true;
        return config.exemptOps && AdminActions.hasAdminPermission(player);
    }

    private static PlayerState stateOf(ServerPlayer player) {
        PlayerState s = playerStates.computeIfAbsent(player.getUUID(), u -> new PlayerState());
        s.playerName = player.getGameProfile().name();
        s.lastSeen = System.currentTimeMillis();
        return s;
    }

    /** Registre centralisé des signalements (avec anti-rebond par type). */
    private static void addFlag(ServerPlayer player, PlayerState s, String type, double weight, String details, long debounceMs) {
        long now = System.currentTimeMillis();
        Long last = s.lastFlagTimes.get(type);
        // A debounce of 0 never suppresses a flag. A rejected flag does not refresh the timestamp,
        // so a steady stream of repeats cannot push the window forward.
        if (last != null && now - last < debounceMs) return; // même signal trop vite après le précédent
        s.lastFlagTimes.put(type, now);

        // The score before the flag is kept to detect the moment a threshold is crossed.
        double before = s.suspicion;
        s.suspicion += weight;
        s.flagCounts.merge(type, 1, Integer::sum);

        String logEntry = LocalTime.now().withNano(0) + "  " + s.playerName + " · " + type + " · " + details
                + " (suspicion " + suspicionPercent(s.suspicion) + " %)";
        s.recentLog.addFirst(logEntry);
        while (s.recentLog.size() > 12) s.recentLog.removeLast();
        synchronized (recentEvents) {
            recentEvents.addFirst(logEntry);
            while (recentEvents.size() > 200) recentEvents.removeLast();
        }
        try {
            Files.createDirectories(configDir());
            Files.writeString(configDir().resolve("guard.log"), LocalDate.now() + " " + logEntry + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}

        MinecraftServer server = player.level().getServer();
        // Alerte le staff au franchissement d'un seuil, sinon au plus une fois toutes les 20 s.
        boolean crossed = (before < config.suspectScore && s.suspicion >= config.suspectScore)
                || (before < config.dangerScore && s.suspicion >= config.dangerScore);
        // lastWarnTime starts at 0, so a player's first flag always alerts. Crossing suspect or
        // danger alerts even inside the 20 s throttle.
        if (crossed || now - s.lastWarnTime > 20000) {
            s.lastWarnTime = now;
            String color = s.suspicion >= config.dangerScore ? "§c" : "§6";
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (AdminActions.hasAdminPermission(p)) {
                    p.sendSystemMessage(Component.literal("§8[§6Guard§8] " + color + s.playerName
                            + " §7: " + type + " §8(" + details + ", suspicion " + suspicionPercent(s.suspicion) + " %)"));
                }
            }
        }
        // Thresholds are re-checked after every accepted flag, so a single flag can trigger a
        // sanction immediately.
        checkThresholds(server, player, s);
    }

    /** Infliger une sanction automatique (ban/kick) : registre fichier + historique en mémoire + alerte staff. */
    private static void punish(MinecraftServer server, PlayerState s, String command, String reason) {
        // Each entry starts with an ISO date (yyyy-MM-dd). sendRecentSanctions relies on this to
        // filter by plain string comparison.
        String entry = LocalDate.now() + " " + LocalTime.now().withNano(0) + "  "
                + command.toUpperCase(Locale.ROOT) + " " + s.playerName + " : " + reason
                + " (suspicion " + suspicionPercent(s.suspicion) + " %, signalements : " + s.flagCounts + ")";
        synchronized (reportLog) {
            reportLog.addFirst(entry);
            while (reportLog.size() > 100) reportLog.removeLast();
        }
        try {
            Files.createDirectories(configDir());
            Files.writeString(configDir().resolve("guard-reports.log"), entry + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (AdminActions.hasAdminPermission(p)) {
                p.sendSystemMessage(Component.literal("§8[§6Guard§8] §c§l" + (command.equals("ban") ? "BANNI" : "EXPULSÉ")
                        + " §r§f" + s.playerName + " §7: " + reason));
                p.sendSystemMessage(Component.literal("§8[§6Guard§8] §7Rapport complet : §f/admin §7→ Anticheat"));
            }
        }
        // The file entry and the staff alert are written before the command runs. The command runs
        // with the server's own command source.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                command + " " + s.playerName + " " + commandReason(reason));
    }

    /** Motif transmis à la commande : texte simple, sans sélecteurs d'entités ni caractères de contrôle. */
    private static String commandReason(String reason) {
        return reason.replaceAll("\\p{Cntrl}", " ").replace("@", "(at)");
    }

    /** Rejoue au joueur les sanctions automatiques récentes (depuis la veille, 5 au plus). */
    private static void sendRecentSanctions(ServerPlayer player) {
        // The cutoff is yesterday as "yyyy-MM-dd". Since entries start with their date, compareTo
        // >= cutoff keeps entries from yesterday and today.
        String cutoff = LocalDate.now().minusDays(1).toString();
        List<String> recent;
        synchronized (reportLog) {
            // reportLog is newest first, so limit(5) keeps the five most recent.
            recent = reportLog.stream().filter(line -> line.compareTo(cutoff) >= 0).limit(5).toList();
        }
        if (recent.isEmpty()) return;
        player.sendSystemMessage(Component.literal("§8[§6Guard§8] §e" + recent.size() + " sanction(s) automatique(s) récente(s) :"));
        recent.forEach(line -> player.sendSystemMessage(Component.literal("§8 • §7" + line)));
    }

    /** Avertissement et sanctions automatiques selon les seuils de la config (0 = désactivé). */
    private static void checkThresholds(MinecraftServer server, ServerPlayer player, PlayerState s) {
        // Ban is tested before kick, so a score above both thresholds only bans. The score drops
        // to 0 after either sanction, so the next flag does not fire it again at once.
        if (config.banScore > 0 && s.suspicion >= config.banScore) {
            punish(server, s, "ban", "Triche détectée (anticheat)");
            s.suspicion = 0;
        } else if (config.kickScore > 0 && s.suspicion >= config.kickScore) {
            punish(server, s, "kick", "Comportement suspect (anticheat)");
            s.suspicion = 0;
        } else if (config.warnScore > 0 && s.suspicion >= config.warnScore && !s.warned) {
            s.warned = true;
            player.sendSystemMessage(Component.literal("§8[§6Guard§8] §cComportement suspect détecté. Si c'est une erreur, ignore ce message ; sinon arrête, sous peine de sanction."));
        }
    }

    /** Appelé quand le joueur entre dans la partie : envoie le secret de session (si le mod est là). */
    public static void onJoin(ServerPlayer player) {
        PlayerState s = stateOf(player);
        s.joinTime = System.currentTimeMillis();
        s.reported = false;
        s.warned = false;
        // Every join gets a fresh key and a nonce counter back at 0. The first accepted packet
        // therefore needs a sequence of at least 1.
        s.sessionKey = null;   // nouvelle session, nouveau secret
        s.lastNonce = 0;
        // Clients without the channel get no key. Every encrypted payload they send is then
        // ignored in onModPayload.
        if (player.connection.hasChannel(AdminDataPayload.CHANNEL)) {
            s.sessionKey = AesGcm.generateKey();
            byte[] words = String.join(",", config.codeWords).getBytes(StandardCharsets.UTF_8);
            // Packet layout: byte 0 is left at its default, bytes 1..32 hold the key, and bytes 33
            // onward hold the code words joined by commas in UTF-8.
            byte[] out = new byte[33 + words.length];
            System.arraycopy(s.sessionKey, 0, out, 1, 32);
            System.arraycopy(words, 0, out, 33, words.length);   // mots-clés de scan
            PacketDistributor.sendToPlayer(player, new ModReportPayload(out));
        }
        // Le staff reçoit à la connexion les sanctions automatiques récentes.
        if (AdminActions.hasAdminPermission(player)) sendRecentSanctions(player);
    }

    /** Message chiffré reçu du mod NeoAdmin (rapport de mods, clic détecté, ...). */
    public static void onModPayload(ServerPlayer player, byte[] payload) {
        PlayerState s = stateOf(player);
        if (s.sessionKey == null) return;
        AesGcm.Packet pkt = AesGcm.decrypt(s.sessionKey, payload);
        // A failed decrypt gives null. Sequences must strictly increase, so a repeated or older
        // sequence is rejected.
        if (pkt == null || pkt.sequence() <= s.lastNonce) {
            // Un message rejoué ou falsifié : signal anti-triche.
            addFlag(player, s, "Message client falsifié", 8, "rapport invalide ou rejoué", 30000);
            return;
        }
        // The counter advances only after a successful decrypt, so a bad packet cannot raise it.
        s.lastNonce = pkt.sequence();
        switch (pkt.type()) {
            case AdminSession.TYPE_MODS -> onModReport(player, new String(pkt.payload(), StandardCharsets.UTF_8));
            case AdminSession.TYPE_STATS -> {
                ByteBuffer b = ByteBuffer.wrap(pkt.payload());
                // Three big-endian signed shorts take 6 bytes; trailing bytes are ignored. Values
                // above 32767 arrive negative.
                if (b.remaining() >= 6) { // cps, échantillons, grappe
                    onClick(player, b.getShort(), b.getShort(), b.getShort());
                }
            }
            default -> {}
        }
    }

    /** Rapport des mods chargés, des fichiers jar présents et des packs. */
    public static void onModReport(ServerPlayer player, String json) {
        PlayerState s = stateOf(player);
        // Set before parsing, so even an unreadable report counts as received for requireReport.
        s.reported = true;
        // Each report replaces the previous lists. They are not merged.
        s.mods.clear();
        s.badMods.clear();
        try {
            JsonObject report = JsonParser.parseString(json).getAsJsonObject();
            // Mods chargés annoncés par le client.
            List<String> loaded = new ArrayList<>();
            // A missing "mods", "files" or "packs" array makes getAsJsonArray return null. The
            // loop then throws, and the report is handled as unreadable below.
            for (JsonElement e : report.getAsJsonArray("mods")) loaded.add(e.getAsString());
            for (JsonElement e : report.getAsJsonArray("files")) s.mods.add(e.getAsString());
            List<String> packs = new ArrayList<>();
            for (JsonElement e : report.getAsJsonArray("packs")) packs.add(e.getAsString());

            for (String full : loaded) {
                String low = full.toLowerCase(Locale.ROOT);
                String id = low.contains("@") ? low.substring(0, low.indexOf('@')) : low;
                // Banned words match as substrings of the full string, version included.
                // allowedMods must match the id exactly, and neoadmin is always accepted.
                if (config.bannedMods.stream().anyMatch(low::contains)) s.badMods.add("mod " + full);
                else if (!config.allowedMods.isEmpty() && !config.allowedMods.contains(id) && !id.equals("neoadmin")) {
                    s.badMods.add("mod non autorisé " + full);
                }
            }
            // Scan profond des jars, dans l'ordre :
            //   - hash absent d'une liste blanche non vide → jar inconnu
            //   - hash interdit → jar interdit
            //   - mot interdit dans le nom de fichier ou l'identité → jar interdit
            //   - mots-clés de code assez fréquents → code suspect
            for (String f : s.mods) {
                // The -1 keeps trailing empty fields, so "a.jar|h||" still yields 4 parts.
                String[] p = f.split("\\|", -1); // nom|hash|identité|codehits
                // Entries with fewer than 4 fields are skipped without a verdict but still appear
                // in the mod list.
                if (p.length < 4) continue;
                String fileName = p[0], hash = p[1], identLow = p[2].toLowerCase(Locale.ROOT);
                // With a non-empty whitelist, an unknown hash is reported and no later check runs
                // on that jar.
                if (!config.allowedHashes.isEmpty() && !config.allowedHashes.contains(hash)) {
                    s.badMods.add("jar inconnu (pas dans la liste blanche) " + fileName);
                    continue; // ne PAS analyser : besoin d'un jar déjà connu sain
                }
                if (config.bannedHashes.contains(hash)) { s.badMods.add("jar connu interdit " + fileName); continue; }
                // Mot interdit dans le nom de fichier ou le champ d'identité.
                boolean knownBad = config.bannedMods.stream().anyMatch(w -> fileName.toLowerCase(Locale.ROOT).contains(w) || identLow.contains(w));
                if (knownBad) { s.badMods.add("jar " + fileName + (p[2].isEmpty() ? "" : " (« " + p[2] + " »)")); continue; }
                // Mots-clés de code : le jar a peut-être été renommé.
                StringBuilder hits = new StringBuilder();
                // An empty hits field splits to one empty string, which has no '=' and is skipped.
                // A non-numeric count throws, and the whole report is treated as unreadable.
                for (String h : p[3].split(",")) {
                    String[] kv = h.split("=");
                    // Example: "aimbot=3" with codeHitMin 2 and "aimbot" in codeWords adds "aimbot
                    // ×3".
                    if (kv.length == 2 && config.codeWords.contains(kv[0]) && Integer.parseInt(kv[1]) >= config.codeHitMin) {
                        hits.append(hits.length() > 0 ? ", " : "").append(kv[0]).append(" ×").append(kv[1]);
                    }
                }
                if (hits.length() > 0) s.badMods.add("code suspect dans " + fileName + " (" + hits + ") — peut avoir été renommé");
            }
            for (String pk : packs) {
                String low = pk.toLowerCase(Locale.ROOT);
                if (config.bannedMods.stream().anyMatch(low::contains)) s.badMods.add("pack " + pk);
            }
            // Pour l'affichage dans le panneau.
            s.mods.addAll(0, loaded.stream().map(m -> "[chargé] " + m).toList());
        } catch (RuntimeException e) {
            // This returns before any mod sanction. badMods may hold only part of the results at
            // this point.
            addFlag(player, s, "Rapport de mods illisible", 5, "format invalide", 60000);
            return;
        }
        // Only enabled and exemptOps are checked here, so creative and spectator players are not
        // exempt from mod sanctions.
        if (config.enabled && !s.badMods.isEmpty() && !(config.exemptOps && AdminActions.hasAdminPermission(player))) {
            String badList = String.join(", ", s.badMods);
            MinecraftServer server = player.level().getServer();
            // The weight equals dangerScore and there is no debounce, so every report with a bad
            // mod raises the score by a full danger level.
            addFlag(player, s, "Mod interdit", config.dangerScore, badList, 0);
            if (config.modAction.equals("ban")) punish(server, s, "ban", "Tentative de cheat (mod) : " + badList);
            else if (config.modAction.equals("kick")) punish(server, s, "kick", "Mod interdit détecté : " + badList);
        }
    }

    // ------------------------------------------------------------------
    // Détections par événement
    // ------------------------------------------------------------------

    private static void trimWindow(ArrayDeque<Long> window, long now, long windowMs) {
        while (!window.isEmpty() && now - window.peekFirst() > windowMs) window.removeFirst();
    }

    /** Somme des quantités d'une fenêtre glissante d'entrées {temps, nombre}. */
    private static int countWithin(ArrayDeque<long[]> window, long now, long windowMs) {
        while (!window.isEmpty() && now - window.peekFirst()[0] > windowMs) window.removeFirst();
        int sum = 0;
        // Entries store {time, count}. The sum is of item counts, not of events.
        for (long[] e : window) sum += (int) e[1];
        return sum;
    }

    /** Appelé quand le joueur casse un bloc. */
    public static void onBlockBreak(ServerPlayer player, double bx, double by, double bz) {
        if (isExempt(player)) return;
        PlayerState s = stateOf(player);
        ServerLevel level = player.level();
        BlockPos pos = BlockPos.containing(bx, by, bz);

        // Bloc entouré de blocs pleins sur ses 6 faces : il n'était pas visible.
        boolean walledIn = true;
        // canOcclude is tested on all six neighbours. A single non-occluding neighbour means the
        // block was visible.
        for (Direction dir : Direction.values()) {
            if (!level.getBlockState(pos.relative(dir)).canOcclude()) { walledIn = false; break; }
        }
        if (walledIn) {
            addFlag(player, s, "Bloc invisible cassé", 6, "bloc entouré de blocs pleins en " + pos.getX() + " " + pos.getY() + " " + pos.getZ(), 2000);
        }

        long now = System.currentTimeMillis();
        s.totalBlocks++;
        // This is a fixed one-minute bucket, not a sliding window. The last full minute is kept in
        // previousMinuteBlocks for the panel.
        if (now - s.minuteStart >= 60000) {
            s.previousMinuteBlocks = s.blocksThisMinute;
            s.blocksThisMinute = 0;
            s.minuteStart = now;
        }
        s.blocksThisMinute++;
        s.breakTimes.addLast(now);
        // Trimming happens after the add, so the current break counts. The comparison is strict:
        // with a limit of 9.0, the tenth break within 1 s flags.
        trimWindow(s.breakTimes, now, 1000);
        s.peakBlocksPerSecond = Math.max(s.peakBlocksPerSecond, s.breakTimes.size());

        if (s.breakTimes.size() > config.maxBlocksPerSecond) {
            addFlag(player, s, "Minage trop rapide", 4, s.breakTimes.size() + " blocs en 1 s", 3000);
        }
        if (s.blocksThisMinute > config.maxBlocksPerMinute) {
            addFlag(player, s, "Minage soutenu", 2, s.blocksThisMinute + " blocs en 1 min", 60000);
        }

        // Portée réelle de l'œil au bloc visé.
        double dist = player.getEyePosition().distanceTo(new Vec3(bx + 0.5, by + 0.5, bz + 0.5));
        // The value compared is the distance in blocks from the eye to the block centre.
        if (dist > config.maxBreakReach) {
            addFlag(player, s, "Portée de minage", 3, String.format("%.1f blocs", dist), 2000);
        }
    }

    /** Appelé quand le joueur frappe une entité. */
    public static void onAttack(ServerPlayer player, Entity target) {
        if (isExempt(player)) return;
        PlayerState s = stateOf(player);
        long now = System.currentTimeMillis();

        s.hitTimes.addLast(now);
        trimWindow(s.hitTimes, now, 1000);
        if (s.hitTimes.size() > config.maxHitsPerSecond) {
            addFlag(player, s, "Cadence de coups", 3, s.hitTimes.size() + " coups en 1 s", 3000);
        }

        // Le joueur regarde-t-il vers la cible ?
        Vec3 eye = player.getEyePosition();
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 toTarget = center.subtract(eye);
        // Targets closer than 1.5 blocks skip the angle test. At that range the direction to the
        // box centre swings sharply with small moves.
        if (toTarget.length() > 1.5) {
            double dot = player.getLookAngle().normalize().dot(toTarget.normalize());
            // The clamp keeps rounding from pushing dot outside [-1, 1], where acos gives NaN. The
            // angle only feeds the message; the test compares dot with cos(limit), which for 80°
            // is about 0.174.
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
            if (dot < Math.cos(Math.toRadians(config.maxHitAngle))) {
                addFlag(player, s, "Coup hors du champ de vision", 4, String.format("%.0f° d'écart", angle), 2000);
            }
        }
        // Coup à travers un mur
        BlockHitResult hit = player.level().clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Only a block more than 1 block short of the target centre counts. Collisions at or near
        // the target itself are ignored.
        if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceTo(eye) < toTarget.length() - 1.0) {
            addFlag(player, s, "Coup à travers un mur", 4, "cible derrière un bloc", 2000);
        }

        // Portée réelle
        double dist = Math.sqrt(target.getBoundingBox().distanceToSqr(player.getEyePosition()));
        if (dist > config.maxHitReach) {
            addFlag(player, s, "Portée de coup", 3, String.format("%.1f blocs", dist), 2000);
        }
    }

    /**
     * Rapport de clics du mod client : CPS, nombre d'échantillons et écart entre clics (en dixièmes de ms).
     */
    public static void onClick(ServerPlayer player, int cps, int samples, int spread) {
        if (isExempt(player)) return;
        PlayerState s = stateOf(player);
        s.clicksPerSecond = cps;
        s.clickSpread = spread;
        s.peakCps = Math.max(s.peakCps, cps);
        long now = System.currentTimeMillis();

        if (cps > config.maxCps) {
            addFlag(player, s, "CPS trop élevé", 4, cps + " clics/s (limite " + config.maxCps + ")", 5000);
        }
        // Cadence "au point près" : un humain ne clique jamais avec un intervalle quasi constant.
        if (samples >= 15 && cps >= 8 && spread < 40) {
            addFlag(player, s, "Clics trop réguliers", 5, cps + " clics/s, écart " + spread / 10.0 + " ms", 15000);
        }
        // Recoupement : si le serveur reçoit nettement plus de coups que le client n'annonce de clics,
        // le rapport du client est falsifié.
        trimWindow(s.hitTimes, now, 1000);
        if (s.hitTimes.size() >= 10 && s.hitTimes.size() > cps + 6) {
            addFlag(player, s, "CPS falsifiés", 6, "le serveur voit " + s.hitTimes.size() + " coups/s, le client en annonce " + cps, 15000);
        }
    }

    /** Ramassage d'objets. */
    public static void onPickup(ServerPlayer player, int count) {
        if (isExempt(player)) return;
        PlayerState s = stateOf(player);
        long now = System.currentTimeMillis();
        s.pickupWindow.addLast(new long[]{now, count});
        int total = countWithin(s.pickupWindow, now, 10000);
        if (total > config.maxPickupsPer10s) {
            addFlag(player, s, "Ramassage massif", 3, total + " objets en 10 s", 30000);
        }
    }

    /** Appelé quand le joueur jette des objets. */
    public static void onDrop(ServerPlayer player, int count) {
        if (isExempt(player)) return;
        PlayerState s = stateOf(player);
        long now = System.currentTimeMillis();
        s.dropWindow.addLast(new long[]{now, count});
        int total = countWithin(s.dropWindow, now, 5000);
        if (total > config.maxDropsPer5s) {
            addFlag(player, s, "Jets d'objets en rafale", 5, total + " objets en 5 s", 30000);
        }
    }

    /** À appeler après une téléportation légitime : remet le suivi de déplacement à zéro + grâce. */
    public static void resetMovement(ServerPlayer player) {
        PlayerState s = playerStates.get(player.getUUID());
        if (s != null) {
            s.lastPosition = null;
            s.hoverSeconds = 0;
            // The position is cleared so the next tick only records a starting point. The 3 s
            // grace then skips the movement checks.
            s.graceUntil = System.currentTimeMillis() + 3000;
        }
    }

    /** Contrôle périodique : baisse du score, rapport de mods requis, déplacement, vol stationnaire, piles illégales. */
    public static void tick(MinecraftServer server, long tickCount) {
        long now = System.currentTimeMillis();
        // Decay runs on every call, before the interval check, and applies to offline players too.
        if (now - lastDecayTime > 60000) {
            lastDecayTime = now;
            for (PlayerState s : playerStates.values()) s.suspicion = Math.max(0, s.suspicion - 1);
        }
        // At 20 TPS this is once per second. Horizontal distances below are therefore per second,
        // and hoverSeconds counts these one-second checks.
        if (!config.enabled || tickCount % 20 != 0) return; // ~1 fois / seconde

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isExempt(player)) continue;
            PlayerState s = stateOf(player);

            // Preuve de mod : sans rapport valable du mod NeoAdmin, le joueur est expulsé.
            if (config.requireReport && !s.reported && now - s.joinTime > config.reportTimeoutSeconds * 1000L
                    && !AdminActions.hasAdminPermission(player)) {
                punish(server, s, "kick", "Le mod NeoAdmin est requis sur ce serveur (aucun rapport de mods reçu)");
                continue;
            }

            // Détection de lag : si ping/TPS dégradés, on suspend les contrôles (anti faux positifs).
            int ping = player.connection.latency();
            // The jump is measured against the previous sample in either direction. Any one of the
            // three conditions starts a 3 s grace.
            boolean lagging = ping > config.lagPing
                    || Math.abs(ping - s.lastPing) > config.lagJump
                    || server.getAverageTickTimeNanos() / 1_000_000.0 > config.lagMspt;
            s.lastPing = ping;
            if (lagging) s.graceUntil = now + 3000;

            Vec3 pos = player.position();
            Vec3 last = s.lastPosition;
            double lastY = s.lastY;
            // Position is saved even during grace, so measurement resumes from a fresh point.
            s.lastPosition = pos;
            s.lastY = pos.y;

            if (last == null || now < s.graceUntil) continue;
            double dh = Math.sqrt((pos.x - last.x) * (pos.x - last.x) + (pos.z - last.z) * (pos.z - last.z));

            boolean legitFlight = player.isPassenger() || player.isFallFlying() || player.getAbilities().mayfly;

            // Téléportation : déplacement impossible même pour un joueur en sprint.
            if (dh > 40) {
                // Saut horizontal massif : téléportation ; on ignore juste cette mesure.
                s.hoverSeconds = 0;
                continue;
            }
            // Vitesse.
            if (!legitFlight && dh > config.maxSpeed) {
                addFlag(player, s, "Vitesse de déplacement", 3, String.format("%.1f blocs/s", dh), 5000);
            }
            // Vol stationnaire : en l'air longtemps, vertical nul, sans monture/élytres/eau/échelle.
            boolean floating = !legitFlight && !player.onGround() && !player.isInWater() && !player.isInLava()
                    && !player.onClimbable() && !player.isSwimming() && Math.abs(pos.y - lastY) < 0.3;
            s.hoverSeconds = floating ? s.hoverSeconds + 1 : 0;
            if (s.hoverSeconds >= config.hoverSeconds) {
                addFlag(player, s, "Vol stationnaire", 4, s.hoverSeconds + " s en l'air sans bouger", 10000);
                s.hoverSeconds = 0;
            }

            // Pile d'objet supérieure à la limite de l'objet : création d'objet / duplication.
            if (tickCount % 200 == 0) {
                Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack st = inv.getItem(i);
                    if (!st.isEmpty() && st.getCount() > st.getMaxStackSize()) {
                        addFlag(player, s, "Pile illégale (duplication ?)", 8, st.getCount() + "× " + st.getItem(), 60000);
                        // Only the first oversized stack is reported per scan.
                        break;
                    }
                }
            }
        }
    }

    private static int suspicionPercent(double s) {
        // Pourcentage du seuil "danger", plafonné à 100.
        return (int) Math.min(100, Math.round(s * 100 / Math.max(1, config.dangerScore)));
    }

    private static String suspicionLevel(double s) {
        return s >= config.dangerScore ? "danger" : s >= config.suspectScore ? "suspect" : "ok";
    }

    /** Instantané JSON pour le panneau Guard de l'interface admin. */
    public static JsonObject snapshot(MinecraftServer server) {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", config.enabled);
        root.addProperty("kickScore", config.kickScore);
        root.addProperty("banScore", config.banScore);
        root.addProperty("modAction", config.modAction);
        JsonArray players = new JsonArray();
        // Joueurs connectés + hors-ligne ayant encore du score, avec leur score et leurs dernières alertes.
        playerStates.entrySet().stream()
                .filter(e -> e.getValue().suspicion > 0 || server.getPlayerList().getPlayer(e.getKey()) != null)
                .sorted(Comparator.comparingDouble((Map.Entry<UUID, PlayerState> e) -> e.getValue().suspicion).reversed())
                .limit(60)
                .forEach(e -> {
                    PlayerState s = e.getValue();
                    JsonObject o = new JsonObject();
                    o.addProperty("name", s.playerName);
                    o.addProperty("online", server.getPlayerList().getPlayer(e.getKey()) != null);
                    o.addProperty("pct", suspicionPercent(s.suspicion));
                    o.addProperty("level", suspicionLevel(s.suspicion));
                    // The larger of the current and previous minute is shown, so the figure does
                    // not drop to 0 right after a bucket reset.
                    o.addProperty("bpm", Math.max(s.blocksThisMinute, s.previousMinuteBlocks));
                    o.addProperty("peak", s.peakBlocksPerSecond);
                    o.addProperty("cps", s.peakCps);
                    o.addProperty("total", s.totalBlocks);
                    JsonObject flags = new JsonObject();
                    s.flagCounts.forEach(flags::addProperty);
                    o.add("flags", flags);
                    o.addProperty("reported", s.reported);
                    JsonArray mods = new JsonArray();
                    s.mods.forEach(mods::add);
                    o.add("mods", mods);
                    JsonArray bad = new JsonArray();
                    s.badMods.forEach(bad::add);
                    o.add("badMods", bad);
                    JsonArray recent = new JsonArray();
                    s.recentLog.forEach(recent::add);
                    o.add("recent", recent);
                    players.add(o);
                });
        root.add("players", players);
        JsonArray events = new JsonArray();
        synchronized (recentEvents) {
            recentEvents.stream().limit(60).forEach(events::add);
        }
        root.add("events", events);
        JsonArray reports = new JsonArray();
        synchronized (reportLog) {
            reportLog.stream().limit(30).forEach(reports::add);
        }
        root.add("reports", reports);
        return root;
    }

    /**
     * Ajoute à la liste blanche de guard.json les hash de tous les jars du dernier rapport du joueur.
     * @return le nombre de hash ajoutés (0 = joueur inconnu ou jars déjà acceptés).
     */
    public static int whitelistMods(String playerName) {
        int added = 0;
        for (PlayerState s : playerStates.values()) {
            // Names match case-insensitively, and every stored state with that name contributes.
            if (!s.playerName.equalsIgnoreCase(playerName)) continue;
            for (String jar : s.mods) {
                String[] p = jar.split("\\|", -1); // nom|hash|identité|codehits
                if (p.length >= 4 && !config.allowedHashes.contains(p[1])) {
                    config.allowedHashes.add(p[1]);
                    added++;
                }
            }
        }
        try {
            // The whole config is rewritten. allowedHashes was changed in place on the live
            // instance.
            Files.writeString(configDir().resolve("guard.json"), gson.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
        return added;
    }

    /** Remet à zéro la suspicion et l'historique / l'état d'un joueur. */
    public static void clearPlayer(String playerName) {
        // Only score, counters, log and peaks are reset. The movement windows, warned flag and mod
        // lists stay.
        playerStates.values().stream().filter(s -> s.playerName.equalsIgnoreCase(playerName)).forEach(s -> {
            s.suspicion = 0;
            s.flagCounts.clear();
            s.recentLog.clear();
            s.peakBlocksPerSecond = 0;
            s.peakCps = 0;
        });
    }

    /** Remet tous les compteurs à zéro et vide les historiques. */
    public static void clearAll() {
        playerStates.values().forEach(s -> {
            s.suspicion = 0;
            s.flagCounts.clear();
            s.recentLog.clear();
            s.peakBlocksPerSecond = 0;
            s.peakCps = 0;
        });
        synchronized (recentEvents) { recentEvents.clear(); }
        synchronized (reportLog) { reportLog.clear(); }
    }

    // ------------------------------------------------------------------

    static final class PlayerState {
        String playerName = "?";
        double suspicion;
        long lastSeen;
        /**
         * Insertion order is kept, so the panel lists flag types in the order first seen.
         */
        final Map<String, Integer> flagCounts = new LinkedHashMap<>();
        final Map<String, Long> lastFlagTimes = new ConcurrentHashMap<>();
        final ArrayDeque<Long> breakTimes = new ArrayDeque<>();
        final ArrayDeque<Long> hitTimes = new ArrayDeque<>();
        final ArrayDeque<long[]> pickupWindow = new ArrayDeque<>();
        final ArrayDeque<long[]> dropWindow = new ArrayDeque<>();
        long minuteStart = System.currentTimeMillis();
        int blocksThisMinute;
        int previousMinuteBlocks;
        int peakBlocksPerSecond;
        int peakCps;
        int clicksPerSecond;
        int clickSpread;
        long totalBlocks;
        Vec3 lastPosition;
        double lastY;
        int hoverSeconds;
        long graceUntil;
        int lastPing;
        long lastWarnTime;
        final ArrayDeque<String> recentLog = new ArrayDeque<>();
        long joinTime = System.currentTimeMillis();
        byte[] sessionKey;          // secret de session échangé avec le mod
        long lastNonce;             // anti-rejeu des paquets chiffrés
        boolean reported;
        boolean warned;
        List<String> mods = new ArrayList<>();
        List<String> badMods = new ArrayList<>();
    }

    /** Réglages de l'anticheat (fichier config/neoadmin/guard.json). */
    public static final class GuardConfig {
        public boolean enabled = true;
        /** Les OP admin ne sont pas contrôlés (exemption de confort pour le staff). */
        public boolean exemptOps = false;

        // Seuils minage
        public double maxBlocksPerSecond = 9.0;       // au-delà = trop rapide
        /**
         * Counted per fixed minute bucket; the comparison is strict.
         */
        public int maxBlocksPerMinute = 450;
        /**
         * Measured in blocks from the eye to the block centre.
         */
        public double maxBreakReach = 6.5;

        // Seuils combat
        public double maxHitReach = 6.5;
        public double maxHitAngle = 80.0;             // degrés d'écart toléré avec le regard
        public int maxHitsPerSecond = 20;             // coups par seconde vus par le serveur
        public int maxCps = 22;                       // CPS rapportés par le mod

        // Seuils déplacement
        public double maxSpeed = 16.0;                // blocs/s horizontaux hors vol légitime

        // Protection anti faux-positifs (lag)
        public int lagPing = 400;                     // ms
        /**
         * Absolute difference in ms between two consecutive samples, about one second apart.
         */
        public int lagJump = 150;                     // hausse de ping en 1 s
        public double lagMspt = 45.0;                 // ms par tick
        /**
         * Counted in one-second checks; reaching this value flags.
         */
        public int hoverSeconds = 6;

        /**
         * Sum of item counts, not number of pickup events.
         */
        public int maxPickupsPer10s = 600;
        public int maxDropsPer5s = 400;

        // Score de suspicion
        public double suspectScore = 10;
        public double dangerScore = 25;

        /** Seuils d'action automatique ; 0 = désactivé. */
        public double warnScore = 10;                 // avertissement au joueur
        /**
         * 0 disables this action. When both are set, a ban takes precedence.
         */
        public double kickScore = 0;                  // expulsion auto
        public double banScore = 0;                   // bannissement auto

        /** Mots-clés interdits (dans les mods, les jars et les packs). */
        public List<String> bannedMods = new ArrayList<>(List.of(
                "xray", "wurst", "meteor", "aristois", "baritone", "liquidbounce", "killaura",
                "nuker", "bleachhack", "futureclient", "impactclient", "forgehax", "freecam",
                "autoclicker", "tweakeroo-cheat"
        ));

        // Scan profond des jars (le mod renvoie hash + mots-clés trouvés par fichier).
        /** Mots-clés recherchés dans le code des jars par le mod client. */
        public List<String> codeWords = new ArrayList<>(List.of(
                "killaura", "aimbot", "triggerbot", "xray", "nuker", "autoclicker", "wurst",
                "meteordevelopment", "baritone", "liquidbounce", "bleachhack",
                "crystalaura", "autototem"
        ));
        /** Nombre minimal d'occurrences d'un mot-clé de code pour le retenir. */
        public int codeHitMin = 2;
        /** Hash des jars autorisés. Vide = pas de liste blanche. */
        public List<String> allowedHashes = new ArrayList<>();
        /** Jars interdits par hash, quel que soit leur nom (anti-renommage). */
        public List<String> bannedHashes = new ArrayList<>();
        /** Liste blanche stricte d'identifiants de mods. Vide = pas de liste blanche. */
        public List<String> allowedMods = new ArrayList<>();
        /** "ban" ou "kick" = sanction automatique, autre valeur = signalement seulement. */
        public String modAction = "ban";
        /** Exige un rapport de mods du joueur (mod NeoAdmin requis). */
        public boolean requireReport = false;
        /**
         * Measured from joinTime, which onJoin sets.
         */
        public int reportTimeoutSeconds = 40;
    }

    private AnticheatGuard() {}
}
