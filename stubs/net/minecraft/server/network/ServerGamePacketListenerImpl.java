// Stand-in for Minecraft (not served here): the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {

    /** The player's client when it runs the mod, else null. */
    private final LocalPlayer client;
    private int latency;

    public ServerGamePacketListenerImpl(LocalPlayer client) {
        this.client = client;
    }

    public int latency() {
        return latency;
    }

    /** True when the player's client registered that payload. */
    public boolean hasChannel(Identifier id) {
        return client != null && PayloadRegistrar.isRegistered(id);
    }

    public void send(CustomPacketPayload payload) {
        if (!hasChannel(payload.type().id())) {
            throw new IllegalStateException("The client of this player has no channel " + payload.type().id());
        }
        PayloadRegistrar.deliver(payload, true, client);
    }
}
