/*
 * Hosts an embedded Chromium browser from Rinku as a full-screen in-game screen showing the
 * bundled admin.html page, and passes messages both ways between page and server. Server open
 * events go through handleOpen, which pushes new state into a panel that is already open, or
 * initialises Rinku and opens a new screen, deferring the opening while initialisation is pending.
 * The page talks back by logging console lines that start with a marker; the display handler hands
 * the JSON after it to handleBrowserMessage on the client thread, which marks the page ready,
 * closes the screen, or forwards the action to the server. State is kept in a field and sent with
 * executeJavaScript only after the page reports ready. Drawing and the background fade wait until
 * 140 ms after the first state reaches the page, and mouse and key input goes to the browser in
 * window pixels, except Escape, which closes the screen.
 */
package fr.garrinia.neoadmin.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.InputConstants;

import de.keksuccino.rinku.Rinku;
import de.keksuccino.rinku.RinkuBrowser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import fr.garrinia.neoadmin.crypto.ActionPayload;
import fr.garrinia.neoadmin.crypto.AdminOpenEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * Écran in-game du panel admin : hôte Rinku (CEF) affichant admin.html.
 */
public class AdminScreen extends Screen {

    /**
     * Prefix that a page console message must carry to be read as a command; the rest of the
     * message is parsed as JSON.
     */
    private static final String MARKER = "@@AD@@";

    /**
     * Static so that the deferred scheduleForInit callback opens the screen with the latest state
     * received while Rinku was still starting, not the state seen when it was scheduled.
     */
    private static String initialState = "{}";
    /**
     * Keeps a second open request from scheduling another init callback or repeating the chat
     * warning while one is pending; the callback clears it.
     */
    private static boolean initRequested;

    private RinkuBrowser browser;
    private CefDisplayHandlerAdapter displayHandler;
    /**
     * Latest state JSON, kept so it can be replayed once the page sends "ready".
     */
    private String state;
    /**
     * Set by the page's "ready" message; until then pushState only stores the state and runs no
     * script.
     */
    private boolean ready;

    // Apparition douce : la page n'est affichée que 140 ms après le premier
    // état poussé, puis le fond s'assombrit progressivement.
    private long readyAt;
    /**
     * Start of the background fade; stays 0 until the first background draw after the page is
     * ready.
     */
    private long backgroundStartedAt;
    private static final long FADE_DELAY_MS = 140;
    private static final long FADE_DURATION_MS = 200;

    private AdminScreen(String state) {
        super(Component.literal("NeoAdmin"));
        this.state = state;
    }

    static void handleOpen(AdminOpenEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Écran déjà ouvert : on lui pousse le nouvel état.
        if (ScreenAccess.getScreen(minecraft) instanceof AdminScreen screen) {
            // An open panel takes the new state even when the event does not ask for opening, so
            // updates reach it without reopening.
            screen.pushState(event.state());
            return;
        }
        // With no panel open, a plain state update is dropped.
        if (!event.isOpenRequested()) {
            return;
        }
        // Stored before the init attempt so both the direct open and the deferred callback read
        // the same, newest state.
        initialState = event.state();
        // Initialisation de Rinku protégée : un échec ne doit pas faire tomber le jeu.
        if (!Rinku.isInitialized() && Rinku.isInitializationAllowed()) {
            try {
                Rinku.initialize();
            } catch (RuntimeException | Error error) {
                LoggerFactory.getLogger("NeoAdmin").error("[NeoAdmin] Initialisation de Rinku impossible", error);
            }
        }
        // Reached with Rinku still uninitialised when initialisation failed above or is not
        // allowed yet; the open then waits for scheduleForInit.
        if (Rinku.isInitialized()) {
            ScreenAccess.setScreen(minecraft, new AdminScreen(initialState));
        } else if (!initRequested) {
            initRequested = true;
            if (minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.literal("§e[NeoAdmin] Le navigateur n'est pas prêt, réessaie dans un instant (ou utilise les commandes normales)."));
            }
            Rinku.scheduleForInit(success -> {
                initRequested = false;
                if (success) {
                    // The screen change is posted with execute so it runs on the client thread,
                    // and only when initialisation succeeded.
                    minecraft.execute(() -> ScreenAccess.setScreen(minecraft, new AdminScreen(initialState)));
                }
            });
        }
    }

    private static String toJsString(String json) {
        // Turns the JSON into a quoted, escaped string literal that can sit inside JavaScript
        // code; for example {"a":1} becomes "{\"a\":1}", which the page passes to JSON.parse.
        return new JsonPrimitive(json).toString();
    }

    // Page HTML lue une fois puis gardée en data url base64 ; les polices sont
    // elles aussi servies en data urls.
    private static String htmlUrl;

    private static String getHtmlDataUrl() {
        // Read and encoded on first use, then reused for every screen; a missing resource throws
        // IllegalStateException, which init catches so the screen closes.
        if (htmlUrl == null) {
            try (InputStream stream = AdminScreen.class.getResourceAsStream("/assets/neoadmin/html/admin.html")) {
                if (stream == null) {
                    throw new IllegalStateException("admin.html introuvable");
                }
                htmlUrl = "data:text/html;charset=utf-8;base64,"
                        + Base64.getEncoder().encodeToString(stream.readAllBytes());
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return htmlUrl;
    }

    private static String getFontDataUrl(String fileName) {
        try (InputStream stream = AdminScreen.class.getResourceAsStream("/assets/neoadmin/font/" + fileName)) {
            // Not cached: each call reads the font again, and a missing or unreadable font yields
            // "", which is what the page receives.
            return stream == null ? "" : "data:font/ttf;base64,"
                    + Base64.getEncoder().encodeToString(stream.readAllBytes());
        } catch (IOException exception) {
            return "";
        }
    }

    @Override
    protected void init() {
        super.init();
        // The browser and its handler are created only on the first init; later init calls only
        // resize the existing browser.
        if (browser == null) {
            try {
                browser = Rinku.createBrowser(getHtmlDataUrl(), true);
            } catch (RuntimeException | Error error) {
                // Échec de création : on ferme l'écran sans faire tomber le jeu.
                LoggerFactory.getLogger("NeoAdmin").error("[NeoAdmin] Impossible de créer le navigateur", error);
                ScreenAccess.setScreen(minecraft, null);
                return;
            }
            displayHandler = new CefDisplayHandlerAdapter() {
                @Override
                public boolean onConsoleMessage(CefBrowser source, CefSettings.LogSeverity level, String message, String sourcePath, int line) {
                    // Only marked messages from this screen's own browser are taken and reported
                    // as handled; returning false leaves every other message to the remaining
                    // handlers.
                    if (browser != null && source.getIdentifier() == browser.getIdentifier() && message.startsWith(MARKER)) {
                        String json = message.substring(MARKER.length());
                        // The console callback comes from the browser side, so parsing and any
                        // screen or network work are posted to the client thread.
                        Minecraft.getInstance().execute(() -> handleBrowserMessage(json));
                        return true;
                    }
                    return false;
                }
            };
            Rinku.getClient().addDisplayHandler(displayHandler);
        }
        // GUI size times GUI scale gives the browser's pixel size, e.g. 480×270 at scale 2 gives
        // 960×540.
        browser.resize(toPixels(this.width), toPixels(this.height));
    }

    private int toPixels(int guiCoordinate) {
        return guiCoordinate * minecraft.getWindow().getGuiScale();
    }

    private void handleBrowserMessage(String json) {
        JsonObject message;
        try {
            // Input that is not valid JSON, or not a JSON object, is ignored.
            message = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            return;
        }
        // A message without "a" gets the empty action and goes to the default branch, so it is
        // forwarded to the server as is.
        String action = message.has("a") ? message.get("a").getAsString() : "";
        switch (action) {
            case "ready" -> {
                // Fonts are injected and the stored state replayed only after this message,
                // because scripts sent earlier would reach a page without window.AD.
                ready = true;
                // Polices injectées une fois la page prête.
                browser.executeJavaScript(
                        "window.AD && window.AD.font('orbitron'," + toJsString(getFontDataUrl("orbitron.ttf")) + ");"
                                + "window.AD && window.AD.font('body'," + toJsString(getFontDataUrl("body.ttf")) + ");",
                        "neoadmin", 0);
                if (state != null) {
                    pushState(state);
                }
            }
            // La page demande la fermeture de l'écran.
            case "close" -> onClose();
            // Toute autre action est transmise au serveur.
            default -> ClientPacketDistributor.sendToServer(new ActionPayload(json));
        }
    }

    private void pushState(String json) {
        state = json;
        // readyAt is set only by the first push that reaches a ready page, which starts the 140 ms
        // delay checked by isBrowserReady.
        if (ready && browser != null) {
            browser.executeJavaScript("window.AD && window.AD.onState(JSON.parse(" + toJsString(json) + "));", "neoadmin", 0);
            if (readyAt == 0L) {
                readyAt = System.currentTimeMillis();
            }
        }
    }

    private boolean isBrowserReady() {
        // E.g. with readyAt at time t, this turns true from t + 141 ms, and stays false while no
        // state has reached the page.
        return ready && readyAt != 0L && System.currentTimeMillis() - readyAt > FADE_DELAY_MS;
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Pas de rendu parent : seule la texture du navigateur est dessinée,
        // et seulement une fois la page prête.
        if (browser == null || !isBrowserReady() || !browser.isTextureReady()) {
            return;
        }
        Identifier textureId = browser.getTextureIdentifier();
        if (textureId == null) {
            return;
        }
        // Transparent renderers use the premultiplied-alpha pipeline so the page's alpha blends
        // over the world.
        RenderPipeline pipeline = browser.getRenderer().isTransparent()
                ? RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA : RenderPipelines.GUI_TEXTURED;
        // The pixel-sized texture is drawn once over the whole screen in GUI units, so it is
        // scaled back to the GUI size.
        graphics.blit(pipeline, textureId, 0, 0, 0.0F, 0.0F,
                this.width, this.height, this.width, this.height);
    }

    // Fond assombri progressivement jusqu'à l'alpha 85.
    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isBrowserReady()) {
            return;
        }
        if (backgroundStartedAt == 0L) {
            backgroundStartedAt = System.currentTimeMillis();
        }
        // Alpha rises from 0 to 85 over 200 ms: after 100 ms, 100 × 85 / 200 = 42, and from 200 ms
        // it is clamped to 85; with zero RGB bits the fill is black at that alpha.
        long progress = (System.currentTimeMillis() - backgroundStartedAt) * 85 / FADE_DURATION_MS;
        graphics.fill(0, 0, this.width, this.height, (int) Math.min(85, progress) << 24);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        if (browser != null) {
            browser.resize(toPixels(width), toPixels(height));
        }
    }

    @Override
    public void removed() {
        // Runs whenever this screen leaves: Escape, the page's "close", or another screen taking
        // its place. Removing the handler needs a live Rinku client, so removal is skipped once
        // Rinku is no longer initialised.
        if (displayHandler != null && Rinku.isInitialized()) {
            Rinku.getClient().removeDisplayHandler(displayHandler);
        }
        displayHandler = null;
        if (browser != null) {
            // Closing and clearing the browser makes every input handler below return false
            // afterwards.
            browser.close();
        }
        browser = null;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the panel.
        return false;
    }

    // --- Délégation des entrées au navigateur ---

    private int toPixels(double guiCoordinate) {
        // Overload for mouse coordinates: scales, then truncates, e.g. 10.6 at scale 2 gives 21.
        return (int) (guiCoordinate * minecraft.getWindow().getGuiScale());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (browser == null) {
            return false;
        }
        browser.sendMousePress(toPixels(event.x()), toPixels(event.y()), event.button());
        // Clicking the page also gives it keyboard focus.
        browser.setFocus(true);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (browser == null) {
            return false;
        }
        browser.sendMouseRelease(toPixels(event.x()), toPixels(event.y()), event.button());
        return true;
    }

    @Override
    public void mouseMoved(double x, double y) {
        if (browser != null) {
            browser.sendMouseMove(toPixels(x), toPixels(y));
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (browser != null) {
            // Drags are sent as plain moves; the press and release already carry the button.
            browser.sendMouseMove(toPixels(event.x()), toPixels(event.y()));
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (browser == null) {
            return false;
        }
        // Only vertical scrolling reaches the page; scrollX is ignored.
        browser.sendMouseWheel(toPixels(x), toPixels(y), scrollY, 0);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Échap ferme l'écran.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            // Checked before the browser test, so Escape closes the screen even without a browser
            // and never reaches the page.
            onClose();
            return true;
        }
        if (browser == null) {
            return false;
        }
        browser.sendKeyPress(event.key(), event.scancode(), event.modifiers());
        browser.setFocus(true);
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (browser == null) {
            return false;
        }
        browser.sendKeyRelease(event.key(), event.scancode(), event.modifiers());
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // A codepoint of 0 is refused and not forwarded.
        if (browser == null || event.codepoint() == 0) {
            return false;
        }
        browser.sendKeyTyped((char) event.codepoint(), 0);
        return true;
    }
}
