// Stand-in for Minecraft (not served here): the byte buffer that payload codecs write and read.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {

    private byte[] bytes = new byte[256];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeBoolean(boolean value) {
        return put(new byte[]{(byte) (value ? 1 : 0)});
    }

    public boolean readBoolean() {
        return take(1)[0] != 0;
    }

    /** Length, then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] array) {
        put(ByteBuffer.allocate(4).putInt(array.length).array());
        return put(array);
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
        String text = new String(readByteArray(), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return text;
    }

    private FriendlyByteBuf put(byte[] data) {
        if (writerIndex + data.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + data.length));
        }
        System.arraycopy(data, 0, bytes, writerIndex, data.length);
        writerIndex += data.length;
        return this;
    }

    private byte[] take(int length) {
        if (length < 0 || readerIndex + length > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + length + ") exceeds writerIndex(" + writerIndex + ")");
        }
        readerIndex += length;
        return Arrays.copyOfRange(bytes, readerIndex - length, readerIndex);
    }
}
