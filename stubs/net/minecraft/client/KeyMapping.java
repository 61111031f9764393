// Stand-in for Minecraft (not served here): a key binding and its pending presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {

    /** The mappings registered with the game's options: only they get presses. */
    public static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.key = key;
        this.category = category;
    }

    /** Host: a press of that key, for every registered mapping bound to it. */
    public static void click(int key) {
        REGISTERED.stream().filter(mapping -> mapping.key == key).forEach(mapping -> mapping.clickCount++);
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public Category getCategory() {
        return category;
    }

    public record Category(Identifier id) {}
}
