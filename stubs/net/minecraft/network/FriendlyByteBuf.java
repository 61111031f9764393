// Stand-in for Minecraft (not served here): the byte buffer that payload codecs write and read.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    public FriendlyByteBuf writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return take(1)[0] != 0;
    }

    /** Length, then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] array) {
        written.writeBytes(ByteBuffer.allocate(4).putInt(array.length).array());
        written.writeBytes(array);
        return this;
    }

    public byte[] readByteArray() {
        return take(ByteBuffer.wrap(take(4)).getInt());
    }

    /** UTF-8 text of at most maxLength characters. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf(int maxLength) {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    /** Read once all is written, as the other side gets it. */
    private byte[] take(int length) {
        if (reading == null) {
            reading = ByteBuffer.wrap(written.toByteArray());
        }
        byte[] data = new byte[length];
        reading.get(data);
        return data;
    }
}
