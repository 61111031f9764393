/*
 * Carries one admin-page action, as a JSON string, from the client to the server under the mod's
 * "action" id. The codec writes and reads the string with the same 32767-character cap, so
 * anything written can be read back.
 */
package fr.garrinia.neoadmin.crypto;

import fr.garrinia.neoadmin.NeoAdminMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Action de la page admin (JSON), du client vers le serveur. */
public record ActionPayload(String json) implements CustomPacketPayload {

    public static final Type<ActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath(NeoAdminMod.MOD_ID, "action"));
    public static final StreamCodec<FriendlyByteBuf, ActionPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> buffer.writeUtf(payload.json(), 32767),
            buffer -> new ActionPayload(buffer.readUtf(32767)));

    @Override
    public Type<ActionPayload> type() {
        return TYPE;
    }
}
