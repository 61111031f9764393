// Stand-in for Minecraft (not served here): the client's end of its connection, linked to its player on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {

    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** A command typed in chat ("/" left out), run by the server as this player. */
    public void sendCommand(String command) {
        serverPlayer.level().getServer().getCommands()
                .performPrefixedCommand(serverPlayer.createCommandSourceStack(), command);
    }

    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.deliver(payload, false, serverPlayer);
    }
}
