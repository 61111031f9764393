// Stand-in for Minecraft (not served here): a level's game rules, with ids, value types and values.
package net.minecraft.world.level.gamerules;

import java.util.List;
import java.util.stream.Stream;

public class GameRules {

    private final List<GameRule<?>> rules = List.of(
            new GameRule<>("keep_inventory", Boolean.class, false),
            new GameRule<>("mob_griefing", Boolean.class, true),
            new GameRule<>("advance_time", Boolean.class, true),
            new GameRule<>("random_tick_speed", Integer.class, 3),
            new GameRule<>("pvp", Boolean.class, true));

    public Stream<GameRule<?>> availableRules() {
        return rules.stream();
    }

    public <T> T get(GameRule<T> rule) {
        return rule.value();
    }

    public record GameRule<T>(String id, Class<T> valueClass, T value) {}
}
