// Stand-in for Minecraft (not served here): a stored list of player names (bans, ops, whitelist).
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoredUserList {

    private final List<String> names = new CopyOnWriteArrayList<>();

    public void add(String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
    }

    public String[] getUserList() {
        return names.toArray(new String[0]);
    }
}
