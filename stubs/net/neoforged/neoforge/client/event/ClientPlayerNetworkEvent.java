// Stand-in for NeoForge (not served here): the client's connection to a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    /** The client logs in to a server. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
