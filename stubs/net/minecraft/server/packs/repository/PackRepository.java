// Stand-in for Minecraft (not served here): the selected resource packs.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {

    private final List<String> selected = List.of("vanilla");

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
