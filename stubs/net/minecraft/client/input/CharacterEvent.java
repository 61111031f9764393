// Stand-in for Minecraft (not served here): a typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
