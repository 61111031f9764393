/*
 * Sends the server state JSON and an open-screen flag to the client under the mod's "data" id, and
 * exposes both through AdminOpenEvent. The codec writes the string and then the boolean, and reads
 * them back in that order. Both sides use Integer.MAX_VALUE as the length cap, so a large state is
 * not cut.
 */
package fr.garrinia.neoadmin.crypto;

import fr.garrinia.neoadmin.NeoAdminMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * État du serveur (JSON) envoyé au client, avec la demande d'ouverture de l'écran. L'état dépasse
 * souvent 32 767 caractères : il passe en entier.
 */
public record AdminDataPayload(String state, boolean isOpenRequested) implements CustomPacketPayload, AdminOpenEvent {

    public static final Type<AdminDataPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath(NeoAdminMod.MOD_ID, "data"));
    public static final Identifier CHANNEL = TYPE.id();
    /**
     * The reader must take the string before the boolean, as the writer puts them, or the flag is
     * read from the wrong bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, AdminDataPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> buffer.writeUtf(payload.state(), Integer.MAX_VALUE).writeBoolean(payload.isOpenRequested()),
            buffer -> new AdminDataPayload(buffer.readUtf(Integer.MAX_VALUE), buffer.readBoolean()));

    @Override
    public Type<AdminDataPayload> type() {
        return TYPE;
    }
}
