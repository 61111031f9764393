/*
 * Client-side entry point of the mod: registers the K key mapping, clears the session key at each
 * login, timestamps left-button presses made while no screen is open, and on every client tick
 * feeds TickStats and turns queued key presses into an "admin" command. The event subscribers are
 * static and are wired through EventBusSubscriber for the client side.
 */
package fr.garrinia.neoadmin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client :
 *  - Touche K → envoie /admin ;
 *  - Clics gauches horodatés hors écran, statistiques envoyées au serveur
 *    toutes les 20 ticks.
 */
@Mod(value = "neoadmin", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "neoadmin", value = Dist.CLIENT)
public class NeoAdminClient {

    private static final KeyMapping.Category KEY_CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("neoadmin", "main"));
    private static final KeyMapping OPEN_KEY_MAPPING =
            new KeyMapping("key.neoadmin.open", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KEY_CATEGORY);

    @SubscribeEvent
    static void onKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(KEY_CATEGORY);
        event.register(OPEN_KEY_MAPPING);
    }

    @SubscribeEvent
    static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Nouvelle connexion : on efface la clé de session conservée.
        AdminSession.clearSession();
    }

    @SubscribeEvent
    static void onMouse(InputEvent.MouseButton.Pre event) {
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && event.getAction() == GLFW.GLFW_PRESS
                && ScreenAccess.getScreen(Minecraft.getInstance()) == null) {
            // Only presses with no screen open are recorded, so clicks in menus and inventories
            // never enter the statistics.
            TickStats.recordClick();
        }
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Called every tick; reportStats keeps its own tick count and acts on every 20th tick.
        TickStats.reportStats(minecraft);

        // Draining consumeClick handles every queued press; presses made without a player or while
        // a screen is open are consumed and discarded.
        while (OPEN_KEY_MAPPING.consumeClick()) {
            if (minecraft.player != null && ScreenAccess.getScreen(minecraft) == null) {
                minecraft.player.connection.sendCommand("admin");
            }
        }
    }
}
