// Stand-in for Minecraft (not served here): the key of a registry entry, such as a dimension.
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {}
