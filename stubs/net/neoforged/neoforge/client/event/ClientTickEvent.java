// Stand-in for NeoForge (not served here): a client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    /** After the client's tick. */
    public static class Post extends ClientTickEvent {
    }
}
