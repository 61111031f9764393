/*
 * Checks the server-list MOTD built from motd.json: the file written at start, rotation, rendering
 * of codes and variables, the entry chosen from the clock, and the reload command. Each test
 * writes the file and calls MotdManager.load. After each test the file is deleted and reloaded so
 * the defaults return.
 */
package fr.garrinia.neoadmin;

import static fr.garrinia.neoadmin.Game.DIR;
import static fr.garrinia.neoadmin.Game.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MotdTest {

    private static final Path MOTD = DIR.resolve("config/neoadmin/motd.json");

    private static void motd(String json) throws Exception {
        Files.writeString(MOTD, json);
        MotdManager.load();
    }

    @AfterEach
    void defaults() throws Exception {
        Files.deleteIfExists(MOTD);
        MotdManager.load();
    }

    @Test
    void motdIsWrittenAtStartRotatesAndIsServedToTheServerList() throws Exception {
        assertTrue(Game.read("motd.json").contains("\"intervalSeconds\": 6"));
        assertTrue(HOST.server.getMotd().startsWith("§6§l✦ SERVEUR EXEMPLE §8» §f"));
        motd("{\"intervalSeconds\":1,\"messages\":[[\"&aUn\",\"x\"],[\"&bDeux\"]]}");
        StringBuilder shown = new StringBuilder();
        // Polls for up to three seconds, ticking 20 every 100 ms, until both entries of a
        // one-second rotation have been printed. The lines of one entry are joined by a newline.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shown.append(Game.tick(20));
            if (shown.indexOf("[liste des serveurs] §aUn\n[liste des serveurs] x") >= 0 && shown.indexOf("[liste des serveurs] §bDeux") >= 0) {
                break;
            }
        }
        assertTrue(shown.indexOf("[liste des serveurs] §aUn\n[liste des serveurs] x") >= 0 && shown.indexOf("[liste des serveurs] §bDeux") >= 0, shown.toString());
        motd("{\"enabled\":false,\"messages\":[[\"a\"]]}");
        // When disabled, the server's own default MOTD is served.
        assertEquals("A Minecraft Server", HOST.server.getMotd());
    }

    @Test
    void renderingTurnsCodesIntoSectionSignsAndFillsVariables() throws Exception {
        // "&&" gives a literal "&", "&a" gives "§a", and "&&&c" gives "&" then "§c". The variables
        // become numbers, with the RAM in Mo, the uptime in minutes and the version 26.1.
        motd("{\"intervalSeconds\":3600,\"messages\":[[\"&aA&&B&&&c {online}/{max} {tps} {mspt} {ram}\",\"{date} {time} {uptime} {version}\"]]}");
        String motd = HOST.server.getMotd();
        assertTrue(motd.matches("§aA&B&§c \\d+/20 \\d+\\.\\d \\d+\\.\\d \\d+ Mo\n\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d \\d+ min 26\\.1"), motd);
    }

    @Test
    void shownEntryIsTheCurrentIntervalModuloTheEntries() throws Exception {
        motd("{\"intervalSeconds\":3600,\"messages\":[[\"zero\"],[\"un\"],[\"deux\"]]}");
        // The entry shown is the seconds since the epoch divided by the interval, modulo the entry
        // count.
        String expected = new String[]{"zero", "un", "deux"}[(int) (System.currentTimeMillis() / 1000 / 3600 % 3)];
        assertEquals(expected + "\n", HOST.server.getMotd());
    }

    @Test
    void reloadRereadsMotdAndGuardJson() throws Exception {
        Files.writeString(MOTD, "{\"intervalSeconds\":3600,\"messages\":[[\"Rechargé\"]]}");
        Files.writeString(DIR.resolve("config/neoadmin/guard.json"), "{\"maxCps\": 7}");
        try {
            assertTrue(Game.line("/admin reload").contains("§a[NeoAdmin] motd.json et guard.json rechargés."));
            assertEquals("Rechargé\n", HOST.server.getMotd());
            assertEquals(7, AnticheatGuard.config.maxCps);
        } finally {
            Files.delete(DIR.resolve("config/neoadmin/guard.json"));
            AnticheatGuard.config = new AnticheatGuard.GuardConfig();
        }
    }
}
