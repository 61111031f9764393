package fr.garrinia.neoadmin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

// Lecture et changement de l'écran courant regroupés en un seul endroit.
final class ScreenAccess {

    private ScreenAccess() {}

    /**
     * AdminScreen and NeoAdminClient both read and set the current screen only through this class.
     */
    static Screen getScreen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    static void setScreen(Minecraft minecraft, Screen screen) {
        minecraft.gui.setScreen(screen);
    }
}
