// Stand-in for Minecraft's renderer (not served here, not rebuilt): the GUI texture pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {

    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = new RenderPipeline("gui_textured_premultiplied_alpha");

    private RenderPipelines() {}
}
