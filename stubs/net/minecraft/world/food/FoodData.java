// Stand-in for Minecraft (not served here): a player's hunger.
package net.minecraft.world.food;

public class FoodData {

    private final int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
