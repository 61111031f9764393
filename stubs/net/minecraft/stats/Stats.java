// Stand-in for Minecraft (not served here): the custom statistics that the panel shows.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {

    public static final Identifier PLAY_TIME = Identifier.fromNamespaceAndPath("minecraft", "play_time");
    public static final Identifier DEATHS = Identifier.fromNamespaceAndPath("minecraft", "deaths");
    public static final Identifier MOB_KILLS = Identifier.fromNamespaceAndPath("minecraft", "mob_kills");
    public static final Identifier PLAYER_KILLS = Identifier.fromNamespaceAndPath("minecraft", "player_kills");
    public static final Identifier WALK_ONE_CM = Identifier.fromNamespaceAndPath("minecraft", "walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = Identifier.fromNamespaceAndPath("minecraft", "sprint_one_cm");
    public static final Identifier DAMAGE_DEALT = Identifier.fromNamespaceAndPath("minecraft", "damage_dealt");
    public static final Custom CUSTOM = new Custom();

    private Stats() {}

    /** The "custom" statistic type: its statistics are keyed by id. */
    public static final class Custom {

        public Identifier get(Identifier stat) {
            return stat;
        }
    }
}
