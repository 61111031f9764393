/*
 * Checks the JSON state that AdminActions.buildStatus hands to the page: server, dimension and
 * player fields, world settings, lists, guard and extensions. It also checks the history sampling
 * and the units of player stats. Each test reads the state either through the opened panel or by
 * calling buildStatus directly.
 */
package fr.garrinia.neoadmin;

import static fr.garrinia.neoadmin.Game.HOST;
import static fr.garrinia.neoadmin.Game.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class StatusTest {

    private static JsonObject player(JsonObject state, String name) {
        for (JsonElement entry : state.getAsJsonArray("players")) {
            if (entry.getAsJsonObject().get("name").getAsString().equals(name)) {
                return entry.getAsJsonObject();
            }
        }
        // A missing player fails the test instead of returning null.
        throw new AssertionError(name + " absent");
    }

    @Test
    void pageGetsServerPlayersWorldListsJournalGuardAndExtensions() {
        STEVE.gameMode = GameType.ADVENTURE;
        // Thunder is set only for the snapshot and cleared right after, so other tests see clear
        // weather.
        HOST.server.overworld().thundering = true;
        JsonObject state = Game.openPanel();
        Game.closePanel();
        HOST.server.overworld().thundering = false;

        JsonObject server = state.getAsJsonObject("server");
        for (String key : List.of("version", "tps", "mspt", "ramUsed", "ramMax", "uptime", "jvmUptime", "players", "maxPlayers",
                "whitelist", "cpu", "threads", "peakPlayers", "worldMb", "entities", "chunks", "history")) {
            assertTrue(server.has(key), key);
        }
        JsonObject overworld = server.getAsJsonArray("dims").get(0).getAsJsonObject();
        assertEquals("overworld", overworld.get("name").getAsString());
        assertEquals(HOST.server.getPlayerCount(), overworld.get("players").getAsInt());
        // There are three dimensions, overworld first, and its player count matches the whole
        // server.
        assertEquals(3, server.getAsJsonArray("dims").size());

        JsonObject steve = player(state, "Steve");
        assertEquals("survival", steve.get("mode").getAsString());
        assertFalse(steve.get("op").getAsBoolean());
        for (String key : List.of("uuid", "hp", "food", "ping", "x", "y", "z", "playMin", "deaths", "mobKills", "playerKills",
                "walkKm", "dmgDealt", "xp", "dim")) {
            assertTrue(steve.has(key), key);
        }
        assertTrue(player(state, "Admin").get("op").getAsBoolean());

        String rules = state.getAsJsonArray("rules").toString();
        // keep_inventory is listed with its value but random_tick_speed is not, so only some rules
        // reach the page.
        assertTrue(rules.contains("{\"id\":\"keep_inventory\",\"v\":false}") && !rules.contains("random_tick_speed"), rules);
        assertEquals("thunder", state.get("weather").getAsString());
        assertEquals("normal", state.get("difficulty").getAsString());
        long time = state.get("timeTicks").getAsLong();
        // The time is the time of day, within 0 to 23999 ticks.
        assertTrue(time >= 0 && time < 24000);
        assertTrue(state.getAsJsonArray("ops").contains(new JsonPrimitive("Admin")));
        for (String key : List.of("bans", "whitelistNames", "journal", "extStats", "extButtons")) {
            assertTrue(state.get(key).isJsonArray(), key);
        }
        assertTrue(state.getAsJsonObject("guard").has("events"));
    }

    @Test
    void historyTakesASampleEvery200TicksAndKeepsTheNewest90RoundedToOneDecimal() {
        int before = AdminActions.buildStatus(HOST.player).getAsJsonObject("server").getAsJsonArray("history").size();
        Game.tick(200);
        // One sample is added per 200 ticks, capped at 90 entries.
        assertEquals(Math.min(90, before + 1),
                AdminActions.buildStatus(HOST.player).getAsJsonObject("server").getAsJsonArray("history").size());
        // 90 more samples fill the list, so the oldest are dropped and the size stays at 90.
        Game.tick(200 * 90);
        JsonArray history = AdminActions.buildStatus(HOST.player).getAsJsonObject("server").getAsJsonArray("history");
        assertEquals(90, history.size());
        for (JsonElement row : history) {
            assertEquals(4, row.getAsJsonArray().size());
            for (JsonElement value : row.getAsJsonArray()) {
                // Each of the four values per row is rounded to one decimal.
                assertEquals(Math.round(value.getAsDouble() * 10), value.getAsDouble() * 10, 1e-9);
            }
        }
    }

    @Test
    void playerStatsAreConvertedToMinutesKilometresAndHearts() {
        ServerPlayer walker = HOST.connect("Walker", 0, false);
        // 72000 ticks at 20 per second is 3600 s, or 60 minutes.
        walker.getStats().increment(Stats.PLAY_TIME, 72000);
        walker.getStats().increment(Stats.WALK_ONE_CM, 100000);
        // Walking and sprinting are summed: 100000 + 23456 = 123456 cm, 1.23 km, shown as 1.2.
        walker.getStats().increment(Stats.SPRINT_ONE_CM, 23456);
        // Damage dealt is stored times ten, so 50 is 5 health or 2.5 hearts, rounded to 3.
        walker.getStats().increment(Stats.DAMAGE_DEALT, 50);
        JsonObject entry = player(AdminActions.buildStatus(HOST.player), "Walker");
        assertEquals(60, entry.get("playMin").getAsInt());
        assertEquals(1.2, entry.get("walkKm").getAsDouble());
        assertEquals(3, entry.get("dmgDealt").getAsInt());
    }
}
