// Stand-in for Minecraft (not served here): the world's saved settings.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class WorldData {

    private final Difficulty difficulty = Difficulty.NORMAL;

    public Difficulty getDifficulty() {
        return difficulty;
    }
}
