/*
 * Drives the anticheat guard by posting NeoForge events and ticking the host. It then reads each
 * player's flags, suspicion percent and logs through AnticheatGuard.snapshot. Each test starts
 * from a fresh GuardConfig. join places each new player in its own area so that blocks and
 * positions from one check do not reach another. Flags are matched by their French labels, so
 * renaming a label breaks these tests.
 */
package fr.garrinia.neoadmin;

import static fr.garrinia.neoadmin.Game.DIR;
import static fr.garrinia.neoadmin.Game.HOST;
import static fr.garrinia.neoadmin.Game.out;
import static fr.garrinia.neoadmin.Game.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuardTest {

    /**
     * The counter is static and only grows, so every join in the class gets a new area 1000 blocks
     * further along X. The added 0.5 centres the player on a block.
     */
    private static int nextArea = 1;

    @BeforeEach
    void defaults() {
        // Undoes config changes such as kickScore, exemptOps or enabled made by an earlier test.
        AnticheatGuard.config = new AnticheatGuard.GuardConfig();
    }

    /** A player without the mod, alone in an area of its own, looking towards +Z. */
    private static ServerPlayer join(String name, int level) {
        ServerPlayer player = HOST.connect(name, level, false);
        player.setPos(1000 * nextArea++ + 0.5, 64, 0.5);
        return player;
    }

    private static void post(Event event) {
        NeoForge.EVENT_BUS.post(event);
    }

    private static Set<String> flags(ServerPlayer player) {
        // Game.guard returns null for a name missing from the snapshot, so this throws for a
        // player the guard does not list.
        return Game.guard(player.getGameProfile().name()).getAsJsonObject("flags").keySet();
    }

    private static BlockPos at(ServerPlayer player, int dx, int dy, int dz) {
        // Offsets are taken from the player's block position. With the player facing +Z, a
        // positive dz is in front.
        BlockPos pos = player.blockPosition();
        return new BlockPos(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
    }

    /** A block walled in on its six faces, broken by the player. */
    private static void breakHidden(ServerPlayer player, BlockPos block) {
        for (Direction direction : Direction.values()) {
            // Only the six neighbours are set to stone; the mined block itself is left as it is
            // before the drop event.
            player.level().setBlockAndUpdate(block.relative(direction), BlockState.STONE);
        }
        post(new BlockDropsEvent(block, player));
    }

    private static void attack(ServerPlayer player, double dx, double dz) {
        // A bare target 0.6 wide and 1.8 tall, set at y 64 relative to the player.
        Entity target = new Entity(0.6f, 1.8f);
        target.setPos(player.position().x + dx, 64, player.position().z + dz);
        post(new AttackEntityEvent(player, target));
    }

    @Test
    void guardJsonIsWrittenBackWithEveryFieldAndUnreadableGivesDefaults() throws Exception {
        Path file = DIR.resolve("config/neoadmin/guard.json");
        // A file with only maxCps is rewritten with every field filled with defaults, such as
        // reportTimeoutSeconds 40 and the autoclicker entry.
        Files.writeString(file, "{\"maxCps\": 7}");
        AnticheatGuard.loadConfig();
        String written = Files.readString(file);
        assertTrue(written.contains("\"maxCps\": 7") && written.contains("\"reportTimeoutSeconds\": 40")
                && written.contains("\"autoclicker\""), written);
        Files.writeString(file, "{ pas du json");
        // Unreadable JSON falls back to the defaults, where maxCps is 22.
        AnticheatGuard.loadConfig();
        assertEquals(22, AnticheatGuard.config.maxCps);
        Files.delete(file);
    }

    @Test
    void sanctionsLogSeedsTheReportsOnceNewestFirst() throws Exception {
        // The reports are cleared first. Loading twice must not add the log lines twice, and the
        // snapshot lists them newest first, the reverse of file order.
        AnticheatGuard.clearAll();
        Files.writeString(DIR.resolve("config/neoadmin/guard-reports.log"),
                "2026-01-01 10:00:00  BAN Ancien : x\n2026-01-02 10:00:00  KICK Autre : y\n");
        AnticheatGuard.loadConfig();
        AnticheatGuard.loadConfig();
        assertEquals("[\"2026-01-02 10:00:00  KICK Autre : y\",\"2026-01-01 10:00:00  BAN Ancien : x\"]",
                AnticheatGuard.snapshot(HOST.server).getAsJsonArray("reports").toString());
    }

    @Test
    void behaviourChecksFlagHiddenBlocksWallHitsAndSpeed() {
        ServerPlayer player = join("Tricheur", 0);
        breakHidden(player, at(player, 0, -2, 2));
        // Stone at head height two blocks ahead sits between the player and a target four blocks
        // ahead, so the hit goes through a wall.
        player.level().setBlockAndUpdate(at(player, 0, 1, 2), BlockState.STONE);
        attack(player, 0, 4);
        tick(20);
        // The 20-block jump falls between two one-second samples and reads as movement speed.
        player.setPos(player.position().x + 20, 64, player.position().z);
        tick(20);
        assertEquals(Set.of("Bloc invisible cassé", "Coup à travers un mur", "Vitesse de déplacement"), flags(player));
    }

    @Test
    void miningChecksRateMinuteAndReach() {
        ServerPlayer player = join("Mineur", 0);
        // 451 breaks in a row trip both the per-burst rate and the per-minute count.
        for (int i = 0; i < 451; i++) {
            post(new BlockDropsEvent(at(player, 0, 0, 2), player));
        }
        assertEquals(Set.of("Minage trop rapide", "Minage soutenu"), flags(player));
        // A break seven blocks to the side trips the reach check.
        post(new BlockDropsEvent(at(player, 7, 0, 0), player));
        assertTrue(flags(player).contains("Portée de minage"));
        JsonObject entry = Game.guard("Mineur");
        // total and bpm both count every break, the reach break included: 451 + 1 = 452.
        assertEquals(452, entry.get("total").getAsInt());
        assertEquals(452, entry.get("bpm").getAsInt());
    }

    @Test
    void combatChecksRateViewAngleAndReachButNotAngleUpClose() {
        ServerPlayer player = join("Bagarreur", 0);
        // A hit behind the player at 0.8 blocks raises nothing, so the view angle is not checked
        // at close range.
        attack(player, 0, -0.8);
        assertTrue(flags(player).isEmpty());
        // 21 hits in front trip the hit rate, then a hit behind at 4 blocks trips the view angle
        // and one at 10 blocks trips reach.
        for (int i = 0; i < 21; i++) {
            attack(player, 0, 3);
        }
        attack(player, 0, -4);
        attack(player, 0, 10);
        assertEquals(Set.of("Cadence de coups", "Coup hors du champ de vision", "Portée de coup"), flags(player));
    }

    @Test
    void pickupAndDropBurstsSumTheItemCounts() {
        ServerPlayer player = join("Ramasseur", 0);
        // Nine stacks of 64, 576 items, stay under the pickup limit; the tenth, 640, flags it.
        for (int i = 0; i < 9; i++) {
            post(new ItemEntityPickupEvent.Post(player, new ItemStack("minecraft:cobblestone", 64, 64)));
        }
        assertTrue(flags(player).isEmpty());
        post(new ItemEntityPickupEvent.Post(player, new ItemStack("minecraft:cobblestone", 64, 64)));
        // Seven tosses of 64 dirt, 448 items, flag a drop burst.
        for (int i = 0; i < 7; i++) {
            post(new ItemTossEvent(new ItemEntity(new ItemStack("minecraft:dirt", 64, 64)), player));
        }
        assertEquals(Set.of("Ramassage massif", "Jets d'objets en rafale"), flags(player));
    }

    @Test
    void perSecondChecksFlagHoveringAndOversizedStacksButNotTeleportsOrDimensionChanges() {
        ServerPlayer flyer = join("Planeur", 0);
        flyer.onGround = false;
        // A stack of 64 pearls with 16 as its third argument is flagged as an illegal stack.
        flyer.getInventory().setItem(3, new ItemStack("minecraft:ender_pearl", 64, 16));
        // The first sample only records the position; the stack scan every 200 ticks must come after it.
        tick(220);
        assertEquals(Set.of("Vol stationnaire", "Pile illégale (duplication ?)"), flags(flyer));
        flyer.onGround = true;

        // Each traveller first gets a sample, then the teleport or dimension event, then a
        // 20-block jump. No flag may follow, so the event must keep that jump from reading as
        // speed.
        for (Event move : List.<Event>of(new EntityTeleportEvent(join("Voyageur", 0)),
                new PlayerEvent.PlayerChangedDimensionEvent(join("Voyageuse", 0)))) {
            // Takes the player from whichever of the two event types this is.
            ServerPlayer traveller = (ServerPlayer) (move instanceof EntityTeleportEvent teleport ? teleport.getEntity()
                    : ((PlayerEvent) move).getEntity());
            tick(20);
            post(move);
            traveller.setPos(traveller.position().x + 20, 64, 0.5);
            tick(20);
            assertTrue(flags(traveller).isEmpty());
        }
    }

    @Test
    void creativeSpectatorsExemptOpsAndADisabledGuardAreNotChecked() {
        ServerPlayer creative = join("Createur", 0);
        creative.gameMode = GameType.CREATIVE;
        breakHidden(creative, at(creative, 0, -2, 2));
        ServerPlayer spectator = join("Spectateur", 0);
        spectator.gameMode = GameType.SPECTATOR;
        breakHidden(spectator, at(spectator, 0, -2, 2));
        // exemptOps is set before the level-2 player acts, so only that player is exempted by it.
        AnticheatGuard.config.exemptOps = true;
        ServerPlayer op = join("Moderateur", 2);
        breakHidden(op, at(op, 0, -2, 2));
        // The config is reset before disabling it, so the last case tests enabled = false alone.
        AnticheatGuard.config = new AnticheatGuard.GuardConfig();
        AnticheatGuard.config.enabled = false;
        ServerPlayer anyone = join("Quiconque", 0);
        breakHidden(anyone, at(anyone, 0, -2, 2));
        for (ServerPlayer player : List.of(creative, spectator, op, anyone)) {
            assertTrue(flags(player).isEmpty(), player.getGameProfile().name());
        }
    }

    @Test
    void suspicionDecaysByOneAMinute() throws Exception {
        ServerPlayer player = join("Repenti", 0);
        breakHidden(player, at(player, 0, -2, 2));
        // One hidden-block flag gives 24 % suspicion.
        assertEquals(24, Game.guard("Repenti").get("pct").getAsInt());
        Field lastDecay = AnticheatGuard.class.getDeclaredField("lastDecayTime");
        lastDecay.setAccessible(true);
        // lastDecayTime is pushed back just over a minute through reflection, so one tick applies
        // one decay step: 24 becomes 20.
        lastDecay.setLong(null, System.currentTimeMillis() - 60_001);
        tick(1);
        assertEquals(20, Game.guard("Repenti").get("pct").getAsInt());
    }

    @Test
    void debouncedFlagsRaiseSuspicionAlertStaffWarnTheCheaterAndKickAtTheThreshold() throws Exception {
        // With kickScore at 18, the hidden block, the view-angle hit and the 401-item toss
        // together reach the kick.
        AnticheatGuard.config.kickScore = 18;
        ServerPlayer player = join("Suspect", 0);
        String first = out(() -> breakHidden(player, at(player, 0, -2, 2)));
        assertTrue(first.contains("[chat Admin] §8[§6Guard§8] §6Suspect §7: Bloc invisible cassé"), first);
        // Repeating the same check prints nothing and leaves its count at 1.
        assertEquals("", out(() -> breakHidden(player, at(player, 0, -2, 2))));
        assertEquals(1, Game.guard("Suspect").getAsJsonObject("flags").get("Bloc invisible cassé").getAsInt());
        // guard.log records the player, the flag and its detail.
        assertTrue(Game.read("guard.log").contains(" Suspect · Bloc invisible cassé · bloc entouré de blocs pleins"));

        String crossing = out(() -> attack(player, 0, -4));
        // A new flag alerts the staff in chat and also warns the player.
        assertTrue(crossing.contains("[chat Admin] §8[§6Guard§8] §6Suspect §7: Coup hors du champ de vision")
                && crossing.contains("[chat Suspect] §8[§6Guard§8] §cComportement suspect détecté."), crossing);
        // A reach hit right after raises no staff alert.
        assertFalse(out(() -> attack(player, 0, 10)).contains("[chat Admin]"));
        String kicked = out(() -> post(new ItemTossEvent(new ItemEntity(new ItemStack("minecraft:dirt", 401, 64)), player)));
        // The kick is run with the server as the source, the report records the suspicion, here 72
        // %, and suspicion then drops to 0.
        assertTrue(kicked.contains("[commande Serveur] /kick Suspect Comportement suspect (anticheat)"), kicked);
        assertTrue(Game.read("guard-reports.log").contains("  KICK Suspect : Comportement suspect (anticheat) (suspicion 72 %"));
        assertEquals(0, Game.guard("Suspect").get("pct").getAsInt());
    }

    @Test
    void banWinsOverKickAndAnAdminWhoJoinsSeesTheRecentSanctions() {
        // With equal kick and ban scores of 5, one hidden block triggers the ban and no kick.
        AnticheatGuard.config.kickScore = 5;
        AnticheatGuard.config.banScore = 5;
        ServerPlayer player = join("Banni", 0);
        String out = out(() -> breakHidden(player, at(player, 0, -2, 2)));
        assertTrue(out.contains("/ban Banni Triche détectée (anticheat)") && !out.contains("/kick Banni"), out);
        // A level-2 player joining is shown the recent sanctions in chat.
        String joined = out(() -> join("Arbitre", 2));
        assertTrue(joined.contains("[chat Arbitre] §8[§6Guard§8] §e") && joined.contains("BAN Banni : Triche détectée (anticheat)"), joined);
    }

    @Test
    void guardResetClearsOnePlayerAndResetAllEveryoneAndTheHistories() {
        ServerPlayer reset = join("Remis", 0);
        ServerPlayer kept = join("Garde", 0);
        for (ServerPlayer player : List.of(reset, kept)) {
            // 401 dirt in one toss flags a drop burst for both players.
            post(new ItemTossEvent(new ItemEntity(new ItemStack("minecraft:dirt", 401, 64)), player));
        }
        // guard_reset with a name clears only that player's flags and suspicion.
        Game.action("{\"a\":\"guard_reset\",\"p\":\"Remis\"}");
        assertEquals("{}", Game.guard("Remis").getAsJsonObject("flags").toString());
        assertEquals(0, Game.guard("Remis").get("pct").getAsInt());
        assertEquals(Set.of("Jets d'objets en rafale"), flags(kept));
        // guard_reset_all clears every player and also empties the event and report histories.
        Game.action("{\"a\":\"guard_reset_all\"}");
        assertTrue(flags(kept).isEmpty());
        JsonObject snapshot = AnticheatGuard.snapshot(HOST.server);
        assertEquals(0, snapshot.getAsJsonArray("events").size() + snapshot.getAsJsonArray("reports").size());
    }
}
