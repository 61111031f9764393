// Stand-in for Minecraft (not served here): a player's statistics on the server.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class ServerStatsCounter {

    private final Map<Identifier, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Identifier stat) {
        return values.getOrDefault(stat, 0);
    }

    public void increment(Identifier stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }
}
