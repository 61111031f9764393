// Stand-in for Minecraft (not served here): the connected players and the server's bans, ops and whitelist.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {

    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final StoredUserList bans = new StoredUserList();
    private final StoredUserList ops = new StoredUserList();
    private final StoredUserList whitelist = new StoredUserList();
    private final boolean usingWhitelist = false;

    /** Host: a player joins its level; an op is listed in the ops; then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().players().add(player);
        if (player.getPermissionLevel() > 0) {
            ops.add(player.getGameProfile().name());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public boolean isUsingWhitelist() {
        return usingWhitelist;
    }

    public StoredUserList getBans() {
        return bans;
    }

    public StoredUserList getOps() {
        return ops;
    }

    public String[] getWhiteListNames() {
        return whitelist.getUserList();
    }
}
