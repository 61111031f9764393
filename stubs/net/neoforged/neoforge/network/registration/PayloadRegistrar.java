// Stand-in for NeoForge (not served here): records each payload's codec and handlers by direction, and carries payloads across.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registrations live in one static map shared by every registrar, and deliver runs the receiving
 * handler directly in the same process, with no connection in between.
 */
public class PayloadRegistrar {

    private static final Map<Identifier, Registration> REGISTERED = new ConcurrentHashMap<>();

    /** Peers without these payloads may still connect. */
    public PayloadRegistrar optional() {
        // In this stub this changes nothing and returns the same registrar, unlike NeoForge, where
        // it marks later payloads as optional.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return playBidirectional(type, codec, handler, null);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return playBidirectional(type, codec, null, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        REGISTERED.put(type.id(), new Registration(codec, serverHandler, clientHandler));
        return this;
    }

    public static boolean isRegistered(Identifier id) {
        return REGISTERED.containsKey(id);
    }

    /** Encoded with its codec, decoded on the other side and run by the handler registered for that direction. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        Registration registration = REGISTERED.get(payload.type().id());
        IPayloadHandler handler = registration == null ? null : toClient ? registration.clientHandler() : registration.serverHandler();
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + (toClient ? "client" : "server"));
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        StreamCodec codec = registration.codec();
        codec.encode(buffer, payload);
        handler.handle(codec.decode(buffer), () -> receiver);
    }

    private record Registration(StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> serverHandler,
                                IPayloadHandler<?> clientHandler) {}
}
