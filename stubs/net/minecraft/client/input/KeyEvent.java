// Stand-in for Minecraft (not served here): a key with its scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
