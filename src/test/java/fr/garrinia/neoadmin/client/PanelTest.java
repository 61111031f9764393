/*
 * Tests the admin panel from end to end through the shared Game harness. The /admin command or the
 * open key brings up AdminScreen. Page messages written as "@@AD@@" plus JSON reach the browser
 * client's console handlers and are answered with window.AD calls. Input on the screen is handed
 * to the browser stub, which prints it, and Escape or a replacing screen closes the panel. Every
 * test leans on HOST's single client, so the @AfterEach hook closes whatever screen a test leaves
 * open.
 */
package fr.garrinia.neoadmin.client;

import static fr.garrinia.neoadmin.Game.HOST;
import static fr.garrinia.neoadmin.Game.STEVE;
import static fr.garrinia.neoadmin.Game.line;
import static fr.garrinia.neoadmin.Game.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.keksuccino.rinku.Rinku;

import fr.garrinia.neoadmin.Game;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PanelTest {

    @AfterEach
    void close() {
        // Only calls closePanel when a screen is up, since some tests already end with no screen.
        if (HOST.client.gui.screen() != null) {
            Game.closePanel();
        }
    }

    @Test
    void adminOpensThePanelAndItsPageGetsFontsAndState() {
        assertTrue(line("/admin").contains("[écran] NeoAdmin ouvert"));
        assertInstanceOf(AdminScreen.class, HOST.client.gui.screen());
        // The ready message is answered with font loading and the first state, whose "me" field
        // names the admin.
        String ready = line("@@AD@@{\"a\":\"ready\"}");
        assertTrue(ready.contains("window.AD.font('orbitron',"), ready);
        assertEquals("Admin", Game.state(ready).get("me").getAsString());

        MinecraftServer server = HOST.server;
        // The server's own source is refused with a players-only message. STEVE's source fails the
        // node's requirement, so the dispatcher reports the command as unknown instead.
        assertTrue(out(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "admin"))
                .contains("Commande réservée aux joueurs."));
        String refused = out(() -> server.getCommands().performPrefixedCommand(STEVE.createCommandSourceStack(), "admin"));
        assertTrue(refused.contains("§cUnknown or incomplete command"), refused);
    }

    @Test
    void openKeySendsAdminOnlyWithNoScreenOpen() {
        // The key sends /admin only while no screen is open, so a second press, with AdminScreen
        // showing, sends nothing.
        assertTrue(line("key").contains("[commande Admin] /admin"));
        assertInstanceOf(AdminScreen.class, HOST.client.gui.screen());
        assertFalse(line("key").contains("/admin"));
    }

    @Test
    void screenForwardsInputDrawsOnceStateIsInAndClosesOnEscapeOrWhenReplaced() throws Exception {
        line("/admin");
        AdminScreen screen = (AdminScreen) HOST.client.gui.screen();
        GuiGraphicsExtractor before = new GuiGraphicsExtractor();
        screen.extractBackground(before, 0, 0, 0);
        screen.extractRenderState(before, 0, 0, 0);
        // Nothing is drawn until the page has said it is ready.
        assertTrue(before.drawn.isEmpty());

        line("@@AD@@{\"a\":\"ready\"}");
        // Leaves time for the ready handling to finish before the screen is drawn again.
        Thread.sleep(250);
        GuiGraphicsExtractor after = new GuiGraphicsExtractor();
        screen.extractBackground(after, 0, 0, 0);
        screen.extractRenderState(after, 0, 0, 0);
        // 960x540 is the stub window's 1920x1080 divided by its GUI scale of 2. The first draw is
        // a fully transparent fill, and the browser's texture is blitted after it.
        assertEquals("fill 960x540 alpha 0", after.drawn.get(0));
        assertTrue(after.drawn.get(1).startsWith("blit gui_textured_premultiplied_alpha rinku:browser_"));

        String input = out(() -> {
            // GUI coordinates are multiplied by the scale of 2 before they reach the browser: 10.7
            // gives 21.4, printed as 21, and 20 gives 40, while the wheel at 5,5 lands at 10,10.
            screen.mouseClicked(new MouseButtonEvent(10.7, 20, 0), false);
            screen.mouseScrolled(5, 5, 0, -1);
            screen.keyPressed(new KeyEvent(65, 30, 0));
            screen.charTyped(new CharacterEvent('a', 0));
        });
        assertTrue(input.contains("souris appui 21 40 bouton 0") && input.contains("molette 10 10 -1.0")
                && input.contains("touche appui 65") && input.contains("caractère a"), input);

        assertTrue(line("@@AD@@{\"a\":\"refresh\"}").contains("window.AD.onState"));
        // 256 is the Escape key code.
        assertTrue(out(() -> screen.keyPressed(new KeyEvent(256, 1, 0))).contains("[écran] fermé"));
        assertNull(HOST.client.gui.screen());

        line("/admin");
        // Another screen replaces the panel and closes its browser, so the next page message finds
        // no open browser.
        HOST.client.gui.setScreen(new Screen(Component.literal("Menu")) {});
        assertTrue(line("@@AD@@{\"a\":\"ready\"}").contains("[navigateur] aucune page ouverte"));
        HOST.client.gui.setScreen(null);
    }

    @Test
    void whileRinkuIsNotReadyTheAdminIsToldAndTheScreenOpensOnceItStarts() {
        // While the browser may not start, /admin only tells the admin and opens nothing. Allowing
        // it again runs the queued start-up callbacks, and the screen then opens when the client
        // runs its tasks.
        Rinku.setInitializationAllowed(false);
        assertTrue(line("/admin").contains("Le navigateur n'est pas prêt"));
        assertNull(HOST.client.gui.screen());
        Rinku.setInitializationAllowed(true);
        assertTrue(out(HOST.client::runTasks).contains("[écran] NeoAdmin ouvert"));
    }
}
