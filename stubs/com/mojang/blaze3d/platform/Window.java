// Stand-in for Minecraft (not served here): the game window, its size in pixels and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {

    private final int width = 1920;
    private final int height = 1080;
    private final int guiScale = 2;

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
