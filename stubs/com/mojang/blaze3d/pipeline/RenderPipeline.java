// Stand-in for Minecraft's renderer (not served here, not rebuilt): a named render pipeline.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
