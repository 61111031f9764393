package fr.garrinia.neoadmin.client;

import java.nio.charset.StandardCharsets;
import java.util.List;

import fr.garrinia.neoadmin.crypto.AesGcm;
import fr.garrinia.neoadmin.network.ModReportPayload;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Session admin : clé de 32 octets reçue du serveur avec la liste des
 * identifiants à rechercher ; les messages sortants sont chiffrés avec un
 * compteur croissant.
 */
public final class AdminSession {

    public static final int TYPE_MODS = 1;
    public static final int TYPE_STATS = 2;

    private static volatile byte[] sessionKey;
    private static volatile List<String> codeWords = List.of();
    /**
     * Reset to 0 with each new key and incremented before use, so the first message carries 1.
     * Changes happen under the class lock, taken by sendPayload and by applySession with the new key.
     */
    private static long sequence;

    private AdminSession() {}

    /** Format : octet 0, clé de 32 octets, puis identifiants séparés par des virgules. */
    public static void applySession(byte[] config) {
        try {
            // Needs flag byte 0 and the whole 32-byte key; the words after it may be absent. A
            // shorter packet is rejected, and the current session is left untouched.
            if (config.length < 33 || config[0] != 0) {
                return;
            }
            byte[] key = new byte[32];
            System.arraycopy(config, 1, key, 0, 32);
            synchronized (AdminSession.class) {
                sessionKey = key;
                sequence = 0;
            }
            String list = new String(config, 33, config.length - 33, StandardCharsets.UTF_8);
            // An empty list gives no words; "a,b" gives [a, b].
            codeWords = list.isEmpty() ? List.of() : List.of(list.split(","));
            ModReport.collectReport(codeWords);
        } catch (RuntimeException ignored) {
            // config invalide : inerte.
        }
    }

    static boolean hasSession() {
        return sessionKey != null;
    }

    static synchronized void sendPayload(int type, byte[] inner) {
        // The key is read once, so a concurrent clearSession cannot change it in the middle of a
        // send.
        byte[] key = sessionKey;
        if (key == null) {
            return;
        }
        sequence++;
        ClientPacketDistributor.sendToServer(
                new ModReportPayload(AesGcm.encrypt(key, sequence, type, inner)));
    }

    /** Oublie la clé de session (appelé à la connexion). */
    public static void clearSession() {
        // codeWords and sequence are left as they are; sequence is reset by the next applySession.
        sessionKey = null;
    }
}
