// Stand-in for Minecraft (not served here): a player, on either side.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameType;

public abstract class Player extends Entity {

    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    public GameType gameMode = GameType.SURVIVAL;
    public int experienceLevel;
    /**
     * Health stays at 20 in this stub; in Minecraft it changes with damage and healing.
     */
    private final float health = 20;

    protected Player(GameProfile profile) {
        super(0.6f, 1.8f);
        this.profile = profile;
        this.uuid = profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public float getHealth() {
        return health;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Shown in this player's chat. */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat " + profile.name() + "] " + message.getString());
    }
}
