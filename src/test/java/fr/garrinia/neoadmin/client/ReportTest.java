/*
 * Tests the anticheat path from the admin's client to the server's verdicts. AdminSession receives
 * a session key and code words, then sends sequence-numbered records sealed by AesGcm. The jars
 * found in mods/ are reported and judged by AnticheatGuard.onModReport against the config lists.
 * TickStats click timings feed the CPS checks, and "/admin guard learn" adds a player's jar hashes
 * to the whitelist. Each test begins with a fresh GuardConfig, the two @Order tests run before the
 * unordered ones, and state on the Admin player and in AdminSession's static fields carries over
 * between tests.
 */
package fr.garrinia.neoadmin.client;

import static fr.garrinia.neoadmin.Game.DIR;
import static fr.garrinia.neoadmin.Game.HOST;
import static fr.garrinia.neoadmin.Game.out;
import static fr.garrinia.neoadmin.Game.tick;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import fr.garrinia.neoadmin.AnticheatGuard;
import fr.garrinia.neoadmin.Game;
import fr.garrinia.neoadmin.crypto.AesGcm;
import fr.garrinia.neoadmin.network.ModReportPayload;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportTest {

    @BeforeEach
    void defaults() {
        AnticheatGuard.config = new AnticheatGuard.GuardConfig();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /**
     * Builds a minimal mod jar in the shared mods folder. It holds only a displayName in
     * neoforge.mods.toml and a class entry whose bytes are the given text in ISO-8859-1, one byte
     * per character. The caller must delete the jar afterwards.
     */
    private static Path jar(String name, String displayName, String classText) throws Exception {
        Path jar = DIR.resolve("mods").resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            zip.write(("displayName=\"" + displayName + "\"\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("a/Main.class"));
            zip.write(classText.getBytes(StandardCharsets.ISO_8859_1));
        }
        return jar;
    }

    /** Admin's client logs in again: a new session, then the report of the jars in mods/ once the scan is done. */
    private static String relogUntilReported() throws Exception {
        // The client-side LoggingIn event and the server-side login event together start a new
        // session and a new scan.
        StringBuilder out = new StringBuilder(out(() -> {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(HOST.player));
        }));
        // Polls for up to 200 rounds of 25 ms, about 5 s, ticking once each round until the guard
        // marks Admin as reported. It then returns everything printed, and a report that never
        // arrives shows up only through the caller's assertions.
        for (int i = 0; i < 200 && !Game.guard("Admin").get("reported").getAsBoolean(); i++) {
            Thread.sleep(25);
            out.append(tick(1));
        }
        return out.toString();
    }

    private static JsonObject flags(String name) {
        return Game.guard(name).getAsJsonObject("flags");
    }

    @Test
    void aReportedBannedJarIsFlaggedAndSanctionedAsModActionSays() throws Exception {
        Path jar = jar("KILLAURA.jar", "KILLAURA", "");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));   // I lowers to a dotless ı there
        try {
            String out = relogUntilReported();
            // Under the default config, a jar with a banned name leads to a ban that quotes both
            // the file name and the display name.
            assertTrue(out.contains("[commande Serveur] /ban Admin Tentative de cheat (mod) : jar KILLAURA.jar (« KILLAURA »)"), out);
            assertTrue(Game.guard("Admin").getAsJsonArray("mods").toString().contains("[chargé] neoadmin@1.0.0"));
        } finally {
            Locale.setDefault(locale);
            Files.delete(jar);
        }
    }

    @Test
    void forgedOrReplayedRecordsAreRefused() throws Exception {
        AnticheatGuard.clearPlayer("Admin");
        // A six-byte stats payload of three shorts; the first, 9, is what later shows up as
        // Admin's cps.
        byte[] stats = ByteBuffer.allocate(6).putShort((short) 9).putShort((short) 0).putShort((short) 500).array();
        // Rewinding AdminSession's private sequence counter to 0 makes the next record reuse an
        // old number. A second record, sealed under a fresh random key with the number next + 5,
        // cannot be authenticated. Neither record is taken: cps stays 0 and the forged-message
        // flag is set.
        Field sequence = AdminSession.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        long next = sequence.getLong(null);
        sequence.setLong(null, 0);
        AdminSession.sendPayload(AdminSession.TYPE_STATS, stats);
        ClientPacketDistributor.sendToServer(new ModReportPayload(AesGcm.encrypt(AesGcm.generateKey(), next + 5, 2, stats)));
        assertEquals(0, Game.guard("Admin").get("cps").getAsInt());
        assertTrue(flags("Admin").has("Message client falsifié"));
        // With the counter restored, the next record carries a fresh number and is accepted, so
        // cps becomes 9.
        sequence.setLong(null, next);
        AdminSession.sendPayload(AdminSession.TYPE_STATS, stats);
        assertEquals(9, Game.guard("Admin").get("cps").getAsInt());
    }

    @Test
    void sessionPacketCarriesTheKeyAndCodeWordsAndMalformedOnesAreIgnored() throws Exception {
        byte[] key = field(AdminSession.class, "sessionKey");
        assertEquals(32, key.length);
        // By default the session packet carries the default code words.
        assertEquals(new AnticheatGuard.GuardConfig().codeWords, field(AdminSession.class, "codeWords"));
        AnticheatGuard.config.codeWords = List.of();
        relogUntilReported();   // 33 bytes: the key and no words
        assertTrue(Game.guard("Admin").get("reported").getAsBoolean());
        assertEquals(List.of(), field(AdminSession.class, "codeWords"));
        key = field(AdminSession.class, "sessionKey");
        // Neither a bare 32-byte packet nor a 40-byte one starting with 1 is applied. The very
        // same key array stays in place.
        AdminSession.applySession(new byte[32]);
        byte[] flagged = new byte[40];
        flagged[0] = 1;
        AdminSession.applySession(flagged);
        assertSame(key, field(AdminSession.class, "sessionKey"));
    }

    @Test
    void reportVerdictsFollowWordsAllowedModsHashesCodeHitsAndPacks() {
        ServerPlayer judged = HOST.connect("Juge", 0, false);
        AnticheatGuard.config.modAction = "signaler";
        AnticheatGuard.config.allowedMods = List.of("jei");
        AnticheatGuard.config.bannedHashes = List.of("bad0");
        // Files are "name|hash|display name|word=count,…" entries. Traced, jei is allowed and
        // neoadmin is passed over, while minimap is outside the allowed list and wurst is flagged
        // by name. renamed.jar is kept only for aimbot ×3, since single hits such as xray=1 or
        // clean.jar's aimbot=1 give no verdict. hashed.jar matches bannedHashes, and
        // baritone-api.jar and id.jar are caught by file name and by display name. "short|x" has
        // too few fields and is skipped, and only the XRay pack is listed.
        String out = out(() -> AnticheatGuard.onModReport(judged, "{\"mods\":[\"jei@1\",\"neoadmin@1\",\"minimap@2\",\"wurst@7\"],"
                + "\"files\":[\"renamed.jar|h1|Utile|aimbot=3,xray=1\",\"hashed.jar|bad0||\",\"baritone-api.jar|h2||\","
                + "\"id.jar|h3|Meteor Client|\",\"short|x\",\"clean.jar|h4||aimbot=1\"],\"packs\":[\"vanilla\",\"XRay Pack\"]}"));
        assertEquals("[\"mod non autorisé minimap@2\",\"mod wurst@7\",\"code suspect dans renamed.jar (aimbot ×3) — peut avoir été renommé\","
                + "\"jar connu interdit hashed.jar\",\"jar baritone-api.jar\",\"jar id.jar (« Meteor Client »)\",\"pack XRay Pack\"]",
                Game.guard("Juge").getAsJsonArray("badMods").toString());
        // The "signaler" action flags the player but runs no command.
        assertTrue(flags("Juge").has("Mod interdit") && !out.contains("[commande"), out);

        // Once allowedHashes is set, a jar whose hash is not in it is refused as unknown, while
        // renamed.jar's h1 is now allowed.
        AnticheatGuard.config.modAction = "kick";
        AnticheatGuard.config.allowedHashes = List.of("h1");
        out = out(() -> AnticheatGuard.onModReport(judged, "{\"mods\":[],\"files\":[\"renamed.jar|h1||\",\"autre.jar|h9||\"],\"packs\":[]}"));
        assertTrue(out.contains("/kick Juge Mod interdit détecté : jar inconnu (pas dans la liste blanche) autre.jar"), out);

        // A report without files and packs cannot be read and is flagged as such.
        AnticheatGuard.onModReport(judged, "{\"mods\":[]}");
        assertTrue(flags("Juge").has("Rapport de mods illisible"));
    }

    @Test
    void withRequireReportAPlayerWhoSentNoneInTimeIsKicked() throws Exception {
        HOST.connect("Muet", 0, false);
        // With a timeout of 0, the short sleep makes sure Muet's connection already lies past the
        // deadline when the ticks run.
        Thread.sleep(5);
        AnticheatGuard.config.requireReport = true;
        AnticheatGuard.config.reportTimeoutSeconds = 0;
        String out = tick(20);
        assertTrue(out.contains("/kick Muet Le mod NeoAdmin est requis sur ce serveur (aucun rapport de mods reçu)"), out);
        assertFalse(out.contains("/kick Admin"));
    }

    @Test
    @Order(1)
    void clickDispersionIsTheDeviationOfTheIntervalsInTenthsOfAMillisecond() throws Exception {
        // CLICK_TIMES holds click times as System.nanoTime values. The tick before clear()
        // processes whatever was queued, so only the clicks below count.
        ArrayDeque<Long> times = field(TickStats.class, "CLICK_TIMES");
        tick(1);
        times.clear();
        // 15 clicks start 740 ms ago, 50 and 55 ms apart in turn. Their 14 intervals, seven of
        // each, add up to 735 ms, so the last click falls 5 ms ago and all 15 are within the last
        // second. The mean interval is 52.5 ms, every interval is 2.5 ms off it, and the deviation
        // is 2.5 ms.
        long click = System.nanoTime() - 740_000_000L;
        for (int i = 0; i < 15; i++) {
            times.add(click);
            click += i % 2 == 0 ? 50_000_000L : 55_000_000L;
        }
        tick(20);
        assertTrue(Game.read("guard.log").contains("Admin · Clics trop réguliers · 15 clics/s, écart 2.5 ms"));
    }

    @Test
    @Order(2)
    void clickStatsFlagTooManyClicksAndClicksThatTheServersHitsBelie() throws Exception {
        // 25 clicks within one second is too many.
        for (int i = 0; i < 25; i++) {
            Game.line("click");
        }
        tick(20);
        assertTrue(flags("Admin").has("CPS trop élevé"));
        // Waiting past one second lets the earlier clicks leave the window. After that, 12
        // server-side attacks on a target 2 blocks away, set against a single reported click, give
        // the lie to the client's count.
        Thread.sleep(1100);
        Entity target = new Entity(0.6f, 1.8f);
        target.setPos(HOST.player.position().x, 64, HOST.player.position().z + 2);
        for (int i = 0; i < 12; i++) {
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(HOST.player, target));
        }
        Game.line("click");
        tick(20);
        assertTrue(flags("Admin").has("CPS falsifiés"));
    }

    @Test
    void learnAddsTheHashesOfThePlayersReportedJars() throws Exception {
        Path jar = jar("utile.jar", "Utile", "rien");
        try {
            relogUntilReported();
            assertTrue(Game.line("/admin guard learn Admin").contains("§a[Guard] 1 empreinte(s) de Admin ajoutée(s) à la liste blanche."));
            // Hashes are the first 16 hex characters of a jar's SHA-256.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))).substring(0, 16);
            assertTrue(Game.read("guard.json").contains("\"" + hash + "\""));
            // An unknown player has no reported jars, so nothing is added.
            assertTrue(Game.line("/admin guard learn Personne").contains("0 empreinte(s) de Personne"));
        } finally {
            Files.delete(jar);
            // Deleting guard.json keeps the learned hash out of the later tests.
            Files.delete(DIR.resolve("config/neoadmin/guard.json"));
        }
    }

    @Test
    void aesGcmRecordsRoundTripAndTamperedShortOrBadlyPaddedOnesAreRefused() throws Exception {
        byte[] key = AesGcm.generateKey();
        AesGcm.Packet packet = AesGcm.decrypt(key, AesGcm.encrypt(key, 7, 2, new byte[]{1, 2, 3}));
        assertEquals(7, packet.sequence());
        assertEquals(2, packet.type());
        assertArrayEquals(new byte[]{1, 2, 3}, packet.payload());
        // A record is an 8-byte sequence followed by the GCM output, as the hand-built record
        // below shows. Byte 7 lies in the authenticated sequence and byte 20 in the ciphertext, so
        // flipping either one breaks the tag.
        for (int at : new int[]{7, 20}) {
            byte[] tampered = AesGcm.encrypt(key, 7, 2, new byte[]{1, 2, 3});
            tampered[at] ^= 1;
            assertNull(AesGcm.decrypt(key, tampered));
        }
        assertNull(AesGcm.decrypt(key, new byte[25]));

        // Seals a record by hand in AesGcm's layout: a 12-byte nonce holding the sequence 1 in its
        // first 8 bytes, which are also the AAD. It authenticates, but its plaintext fails the
        // padding check, so decrypt refuses it.
        byte[] nonce = ByteBuffer.allocate(12).putLong(1).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(nonce, 0, 8);
        byte[] sealed = cipher.doFinal(new byte[]{1, 50, 0});
        assertNull(AesGcm.decrypt(key, ByteBuffer.allocate(8 + sealed.length).putLong(1).put(sealed).array()));
    }
}
