// Stand-in for Minecraft (not served here): a player's abilities.
package net.minecraft.world.entity.player;

public class Abilities {

    public boolean mayfly;
}
