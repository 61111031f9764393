// Stand-in for Minecraft (not served here): a player on the server, with its permission level, statistics and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    /** Without a client of the mod until the host links one. */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(null);
    private final ServerLevel level;
    private final int permissionLevel;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(profile);
        this.level = server.overworld();
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel level() {
        return level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getGameProfile().name(), this, permissionLevel,
                text -> sendSystemMessage(Component.literal(text)));
    }
}
