package fr.garrinia.neoadmin.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM avec IV explicite (8 octets = numéro de séquence) et padding aléatoire (0-23 octets).
 *
 * Format du record : [8 octets seq][chiffré + tag]
 *   nonce12 = [8 octets seq][4 octets 0]
 *   AAD     = seq (8 octets)
 *   clair   = [1 octet type][1 octet longueur padding][padding aléatoire][payload]
 */
public final class AesGcm {

    private AesGcm() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] generateKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    public record Packet(long sequence, int type, byte[] payload) {}

    /** Chiffre type+payload en un record prêt à l'emploi ({8 seq}{ct+tag}). */
    public static byte[] encrypt(byte[] key, long sequence, int type, byte[] payload) {
        try {
            // Gives 0-23 random bytes, so the length always fits the single header byte.
            int padLen = RANDOM.nextInt(24);
            ByteBuffer clear = ByteBuffer.allocate(2 + padLen + payload.length);
            clear.put((byte) type).put((byte) padLen);
            byte[] pad = new byte[padLen];
            RANDOM.nextBytes(pad);
            clear.put(pad).put(payload);

            byte[] nonce = new byte[12];
            // The sequence fills the first 8 nonce bytes and the last 4 stay zero. A sequence must
            // not repeat under one key, because GCM forbids nonce reuse.
            ByteBuffer.wrap(nonce).putLong(sequence);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The sequence is also authenticated, so a changed header makes decryption fail.
            cipher.updateAAD(nonce, 0, 8);
            byte[] ct = cipher.doFinal(clear.array());

            // A 5-byte payload with 3 pad bytes gives 10 clear bytes, 26 with the tag, and 34 in
            // the record.
            ByteBuffer out = ByteBuffer.allocate(8 + ct.length);
            out.putLong(sequence).put(ct);
            return out.array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return le paquet déchiffré, ou null si le record est invalide (trop court, tag invalide, padding incohérent). */
    public static Packet decrypt(byte[] key, byte[] record) {
        try {
            // The minimum is 8 sequence bytes, 16 tag bytes and the 2-byte header.
            if (record.length < 8 + 16 + 2) return null;
            long sequence = ByteBuffer.wrap(record, 0, 8).getLong();

            byte[] nonce = new byte[12];
            ByteBuffer.wrap(nonce).putLong(sequence);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(nonce, 0, 8);
            byte[] clear = cipher.doFinal(record, 8, record.length - 8);

            int type = clear[0] & 0xFF;
            int padLen = clear[1] & 0xFF;
            // Rejects a pad length running past the end, which would give a negative payload size.
            if (2 + padLen > clear.length) return null;
            byte[] payload = new byte[clear.length - 2 - padLen];
            System.arraycopy(clear, 2 + padLen, payload, 0, payload.length);
            return new Packet(sequence, type, payload);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
