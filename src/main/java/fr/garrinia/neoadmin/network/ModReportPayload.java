package fr.garrinia.neoadmin.network;

import fr.garrinia.neoadmin.NeoAdminMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Octets dans les deux sens : du serveur, le paquet de session (octet 0, clé de 32 octets, mots-clés) ;
 * du client, un record chiffré AesGcm (rapport de mods ou statistiques de clics).
 */
public record ModReportPayload(byte[] data) implements CustomPacketPayload {

    public static final Type<ModReportPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath(NeoAdminMod.MOD_ID, "report"));
    public static final StreamCodec<FriendlyByteBuf, ModReportPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> buffer.writeByteArray(payload.data()),
            buffer -> new ModReportPayload(buffer.readByteArray()));

    @Override
    public Type<ModReportPayload> type() {
        return TYPE;
    }
}
