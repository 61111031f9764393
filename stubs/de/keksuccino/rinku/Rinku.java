// Stand-in for Rinku (not served here): the in-game browser's start-up and its browsers. The page is not run: Rinku is a renderer.
package de.keksuccino.rinku;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Rinku {

    private static final RinkuClient CLIENT = new RinkuClient();
    private static final List<Consumer<Boolean>> WAITING = new ArrayList<>();
    private static boolean initializationAllowed = true;
    private static boolean initialized;

    private Rinku() {}

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isInitializationAllowed() {
        return initializationAllowed;
    }

    /** Host: whether the browser may start yet (not while the game loads); allowing it starts it, forbidding it stops it. */
    public static void setInitializationAllowed(boolean allowed) {
        initializationAllowed = allowed;
        initialized = false;
        if (allowed) {
            initialize();
        }
    }

    public static void initialize() {
        if (!initializationAllowed) {
            throw new IllegalStateException("Rinku cannot start yet");
        }
        initialized = true;
        List<Consumer<Boolean>> callbacks = new ArrayList<>(WAITING);
        WAITING.clear();
        callbacks.forEach(callback -> callback.accept(true));
    }

    /** Called once the start-up is done, at once if it is. */
    public static void scheduleForInit(Consumer<Boolean> callback) {
        if (initialized) {
            callback.accept(true);
        } else {
            WAITING.add(callback);
        }
    }

    public static RinkuBrowser createBrowser(String url, boolean transparent) {
        if (!initialized) {
            throw new IllegalStateException("Rinku is not initialized");
        }
        return CLIENT.open(url, transparent);
    }

    public static RinkuClient getClient() {
        return CLIENT;
    }
}
