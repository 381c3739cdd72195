// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with Minecraft's encodings
// (VarInts, length-prefixed UTF-8 strings, UUIDs as two longs).
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public byte[] array() {
        return Arrays.copyOf(data, writerIndex);
    }

    public static FriendlyByteBuf wrap(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.data = bytes.clone();
        buf.writerIndex = bytes.length;
        return buf;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        }
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | readByte() & 0xFF;
        }
        return value;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        return writeVarInt(value);
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte read;
        do {
            read = readByte();
            value |= (read & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((read & 128) != 0);
        return value;
    }

    /** readVarInt */
    public int m_130242_() {
        return readVarInt();
    }

    /**
     * No length check is made here, while Minecraft's writeUtf throws once the string passes 32767
     * characters.
     */
    public FriendlyByteBuf writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) {
            writeByte(b);
        }
        return this;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String value) {
        return writeUtf(value);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) {
            throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = readByte();
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    /** readUtf */
    public String m_130136_(int maxLength) {
        return readUtf(maxLength);
    }

    public String readUtf() {
        return readUtf(32767);
    }

    /** readUtf */
    public String m_130277_() {
        return readUtf();
    }

    /**
     * Unlike Minecraft, which writes the tag's bytes directly and a single zero byte for null,
     * this stub first writes their count as a VarInt.
     */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.write(tag, new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        writeVarInt(bytes.size());
        for (byte b : bytes.toByteArray()) {
            writeByte(b);
        }
        return this;
    }

    /**
     * Expects the VarInt length prefix that writeNbt writes, so it cannot read Minecraft's
     * unprefixed NBT, and it never returns null the way Minecraft does for a leading zero byte.
     */
    public CompoundTag readNbt() {
        byte[] bytes = new byte[readVarInt()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = readByte();
        }
        try {
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        return writeLong(uuid.getLeastSignificantBits());
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        return writeUUID(uuid);
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /** readUUID */
    public UUID m_130259_() {
        return readUUID();
    }
}
