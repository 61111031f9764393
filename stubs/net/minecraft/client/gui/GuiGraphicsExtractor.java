// Stand-in for Minecraft's GUI renderer (not served here, not rebuilt): records what a screen draws.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {

    public final List<String> drawn = new ArrayList<>();

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        drawn.add("blit " + pipeline.name() + " " + texture + " " + width + "x" + height);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add("fill " + (x2 - x1) + "x" + (y2 - y1) + " alpha " + (color >>> 24));
    }
}
