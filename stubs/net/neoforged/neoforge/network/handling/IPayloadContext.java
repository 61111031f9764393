// Stand-in for NeoForge (not served here): where a payload came in.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {

    /** The sending player on the server, the local player on the client. */
    Player player();
}
