/*
 * Checks that admin-page actions, sent as client packets through Game.action, become the expected
 * server commands run with Admin as the source. It also checks that actions are validated, are
 * journaled, and push a fresh state to the open panel. Extensions registered in InfoRegistry must
 * appear in that state and run their providers. Every check reads the printed output. All tests
 * share the one game that Game boots, so journal.log and the registry keep growing from test to
 * test.
 */
package fr.garrinia.neoadmin;

import static fr.garrinia.neoadmin.Game.STEVE;
import static fr.garrinia.neoadmin.Game.action;
import static fr.garrinia.neoadmin.Game.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionsTest {

    /** Each page action (JSON, with ' for ") and the command the server runs as Admin. */
    private static void runs(String... pairs) {
        // The arguments alternate: pairs[i] is the action and pairs[i + 1] the command it must
        // run. An odd count makes pairs[i + 1] go past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            // Single quotes become double quotes so the JSON can be written inline, which also
            // changes any quote inside a value.
            String out = action(pairs[i].replace('\'', '"'));
            // The trailing newline makes the match end exactly: "/kick Steve" alone would also
            // match "/kick Steve spam".
            assertTrue(out.contains("[commande Admin] /" + pairs[i + 1] + "\n"), pairs[i] + " -> " + out);
        }
    }

    private static void invalid(String... actions) {
        for (String json : actions) {
            // Only the error message is checked, not that no command ran.
            assertTrue(action(json.replace('\'', '"')).contains("§c[NeoAdmin] Action invalide."), json);
        }
    }

    @Test
    void playerActionsRunTheVanillaCommandWithTheAdminsSource() {
        // The give count 99999 comes out as 2304, so counts are capped, and tp_spawn sends Steve
        // to the host's spawn at 0 100 0.
        runs("{'a':'kick','p':'Steve','r':'spam'}", "kick Steve spam", "{'a':'ban','p':'Steve','r':'triche'}", "ban Steve triche",
                "{'a':'pardon','p':'Steve'}", "pardon Steve", "{'a':'op','p':'Steve'}", "op Steve", "{'a':'deop','p':'Steve'}", "deop Steve",
                "{'a':'gm','p':'Steve','m':'creative'}", "gamemode creative Steve", "{'a':'tp_to','p':'Steve'}", "tp Admin Steve",
                "{'a':'tp_here','p':'Steve'}", "tp Steve Admin", "{'a':'heal','p':'Steve'}", "effect give Steve minecraft:instant_health 1 10 true",
                "{'a':'feed','p':'Steve'}", "effect give Steve minecraft:saturation 1 20 true", "{'a':'clear','p':'Steve'}", "clear Steve",
                "{'a':'kill','p':'Steve'}", "kill Steve", "{'a':'effect','p':'Steve','e':'minecraft:speed','amp':'2'}",
                "effect give Steve minecraft:speed 600 2 true", "{'a':'effect_clear','p':'Steve'}", "effect clear Steve",
                "{'a':'give','p':'Steve','i':'minecraft:diamond','n':'99999'}", "give Steve minecraft:diamond 2304",
                "{'a':'tp_spawn','p':'Steve'}", "tp Steve 0 100 0", "{'a':'whitelist_add','p':'Steve'}", "whitelist add Steve",
                "{'a':'whitelist_remove','p':'Steve'}", "whitelist remove Steve");
        // A name with a space and a mode in the wrong case are both refused, so names and modes
        // are matched exactly.
        invalid("{'a':'kick','p':'Ste ve'}", "{'a':'gm','p':'Steve','m':'Creative'}");
    }

    @Test
    void worldAndServerActionsRunTheirCommands() {
        // The console action drops the leading slash ('/list' runs 'list'), and tp_xyz keeps
        // decimals and negative numbers as given.
        runs("{'a':'time','v':'day'}", "time set day", "{'a':'weather','v':'thunder'}", "weather thunder",
                "{'a':'difficulty','v':'hard'}", "difficulty hard", "{'a':'gamerule','r':'keep_inventory','v':'true'}", "gamerule keep_inventory true",
                "{'a':'setworldspawn'}", "setworldspawn", "{'a':'border','v':'500'}", "worldborder set 500",
                "{'a':'clean_items'}", "kill @e[type=item]", "{'a':'clean_xp'}", "kill @e[type=experience_orb]",
                "{'a':'tp_xyz','x':'1','y':'64.5','z':'-3'}", "tp Admin 1 64.5 -3", "{'a':'title','t':'Salut'}", "title @a title {\"text\":\"Salut\"}",
                "{'a':'say','t':'Bonjour'}", "say Bonjour", "{'a':'whitelist_on'}", "whitelist on", "{'a':'whitelist_off'}", "whitelist off",
                "{'a':'save'}", "save-all", "{'a':'stop'}", "stop", "{'a':'console','c':'/list'}", "list");
        // A console command can reach the mod's own reload, which replies with its message instead
        // of a command line.
        assertTrue(action("{\"a\":\"console\",\"c\":\"admin reload\"}").contains("motd.json et guard.json rechargés."));
    }

    @Test
    void actionsAreJournaledAndPushAFreshStateButRefreshAndStop() throws Exception {
        // The panel is opened first so the @@AD@@ page lines get replies that Game.state can
        // parse.
        Game.openPanel();
        String kick = line("@@AD@@{\"a\":\"kick\",\"p\":\"Steve\",\"r\":\"spam\"}");
        // The newest journal entry comes first, at index 0.
        assertTrue(Game.state(kick).getAsJsonArray("journal").get(0).getAsString().endsWith("  Admin : kick Steve"));
        assertTrue(Game.read("journal.log").endsWith("  Admin : kick Steve\n"));
        // A refresh is not journaled: the top entry is still the kick.
        String refresh = line("@@AD@@{\"a\":\"refresh\"}");
        assertTrue(Game.state(refresh).getAsJsonArray("journal").get(0).getAsString().endsWith("kick Steve"));
        // A stop pushes no fresh state but is still written to journal.log.
        assertFalse(line("@@AD@@{\"a\":\"stop\"}").contains("onState"));
        assertTrue(Game.read("journal.log").endsWith("  Admin : stop\n"));
        Game.closePanel();

        JsonObject kickSteve = JsonParser.parseString("{\"a\":\"kick\",\"p\":\"Admin\"}").getAsJsonObject();
        // Steve, at level 0, calls handleAction directly and is refused before the kick runs.
        assertTrue(Game.out(() -> AdminActions.handleAction(STEVE, kickSteve)).contains("§c[NeoAdmin] Droits insuffisants."));
        // An unknown action name is echoed back in the error.
        assertTrue(action("{\"a\":\"voler\"}").contains("§c[NeoAdmin] Action inconnue : voler"));
    }

    @Test
    void namesValuesAndNumbersAreValidated() {
        // Limits are checked at their edges: a 16-character name passes, values may hold ':', '/',
        // '.' and '-', the border value is trimmed of spaces, and an effect without amp gets
        // amplifier 0.
        runs("{'a':'op','p':'Abcdefghij_12345'}", "op Abcdefghij_12345", "{'a':'time','v':'minecraft:day/1.5-x'}", "time set minecraft:day/1.5-x",
                "{'a':'border','v':' -12.5 '}", "worldborder set -12.5", "{'a':'effect','p':'Steve','e':'minecraft:speed'}",
                "effect give Steve minecraft:speed 600 0 true");
        // A 17-character name, a missing or non-string name, a 65-character value, signs,
        // exponents and too many decimals are refused. Non-object or truncated JSON gives the same
        // message instead of an error.
        invalid("{'a':'op','p':'Abcdefghij_123456'}", "{'a':'op'}", "{'a':'op','p':'a-b'}", "{'a':'op','p':{}}",
                "{'a':'time','v':'" + "a".repeat(65) + "'}", "{'a':'border','v':'+4'}", "{'a':'border','v':'1e3'}",
                "{'a':'border','v':'1.2345'}", "{'a':'border','v':''}", "[1]", "{'a':");
    }

    @Test
    void giveCountIsTruncatedAndClampedAndTextsAreCleaned() {
        // The count 2.9 is truncated to 2 and -5 is raised to 1. A blank reason is dropped and a
        // newline becomes a space. A 250-character say is cut to 200. Backslashes and quotes are
        // stripped from a title so they cannot break its JSON text.
        runs("{'a':'give','p':'Steve','i':'minecraft:stone','n':'2.9'}", "give Steve minecraft:stone 2",
                "{'a':'give','p':'Steve','i':'minecraft:stone','n':'-5'}", "give Steve minecraft:stone 1",
                "{'a':'kick','p':'Steve','r':'  '}", "kick Steve", "{'a':'say','t':'un\\ndeux'}", "say un deux",
                "{'a':'say','t':'" + "x".repeat(250) + "'}", "say " + "x".repeat(200),
                "{'a':'title','t':'a\\\\\\\"b'}", "title @a title {\"text\":\"ab\"}");
        // A console command made only of "/" runs nothing.
        assertFalse(action("{\"a\":\"console\",\"c\":\"/\"}").contains("[commande"));
    }

    @Test
    void journalDetailIsThePlayerElseTheRuleAndValueElseTheCommand() throws Exception {
        // journal.log keeps growing across tests, so only its last line is compared. A gamerule is
        // logged as rule=value, a console action with its slash, and a save with no detail.
        action("{\"a\":\"gamerule\",\"r\":\"pvp\",\"v\":\"false\"}");
        assertTrue(Game.read("journal.log").endsWith("Admin : gamerule pvp=false\n"));
        action("{\"a\":\"console\",\"c\":\"list\"}");
        assertTrue(Game.read("journal.log").endsWith("Admin : console /list\n"));
        action("{\"a\":\"save\"}");
        assertTrue(Game.read("journal.log").endsWith("Admin : save\n"));
    }

    @Test
    void extensionsAddSeriesAndButtonsThatRunTheirProvider() {
        JsonObject stats = JsonParser.parseString("{\"fermes\":3}").getAsJsonObject();
        // A provider that returns stats is listed under its group in extStats. One that throws is
        // left out without breaking the state.
        InfoRegistry.registerServerInfo("economie", server -> stats);
        InfoRegistry.registerServerInfo("cassee", server -> {
            throw new IllegalStateException("panne");
        });
        List<String> ran = new ArrayList<>();
        // A player button gets the sender and the action JSON, so clicking it as Admin on Steve
        // records "Admin Steve".
        InfoRegistry.registerPlayerInfo("Économie", "Solde", "eco_solde",
                (player, json) -> ran.add(player.getGameProfile().name() + " " + json.get("p").getAsString()));

        JsonObject state = Game.openPanel();
        assertTrue(state.getAsJsonArray("extStats").contains(JsonParser.parseString("{\"group\":\"economie\",\"stats\":{\"fermes\":3}}")));
        assertFalse(state.getAsJsonArray("extStats").toString().contains("cassee"));
        assertTrue(state.getAsJsonArray("extButtons").contains(JsonParser.parseString("{\"group\":\"Économie\",\"label\":\"Solde\",\"id\":\"eco_solde\"}")));
        line("@@AD@@{\"a\":\"eco_solde\",\"p\":\"Steve\"}");
        Game.closePanel();
        assertEquals(List.of("Admin Steve"), ran);
    }

    @Test
    void registryKeepsFirstPositionsAndReplacesProviders() {
        InfoRegistry.registerServerInfo("ordre_a", server -> new JsonObject());
        InfoRegistry.registerServerInfo("ordre_b", server -> new JsonObject());
        JsonObject second = JsonParser.parseString("{\"v\":2}").getAsJsonObject();
        // Registering a name again replaces its provider but keeps its first position, so ordre_b
        // stays right after ordre_a.
        InfoRegistry.registerServerInfo("ordre_a", server -> second);
        List<String> names = new ArrayList<>(InfoRegistry.serverProviders.keySet());
        assertEquals(names.indexOf("ordre_a") + 1, names.indexOf("ordre_b"));
        assertEquals(second, InfoRegistry.serverProviders.get("ordre_a").apply(Game.HOST.server));

        List<String> ran = new ArrayList<>();
        InfoRegistry.registerPlayerInfo("Un", "Premier", "meme_groupe", (player, json) -> ran.add("premier"));
        // Both entries with the same id are kept, but the action runs only the last one
        // registered.
        InfoRegistry.registerPlayerInfo("Deux", "Second", "meme_groupe", (player, json) -> ran.add("second"));
        assertEquals(2, InfoRegistry.entries.stream().filter(entry -> entry.group().equals("meme_groupe")).count());
        action("{\"a\":\"meme_groupe\"}");
        assertEquals(List.of("second"), ran);
    }
}
