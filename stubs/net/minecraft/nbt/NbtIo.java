// Stand-in for Minecraft's NbtIo: reads and writes a root compound tag, and reads the gzip-compressed
// ones of .nbt files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class NbtIo {
    public static CompoundTag readCompressed(InputStream input) throws IOException {
        return read(new DataInputStream(new GZIPInputStream(input)));
    }

    /** A root compound tag, named and uncompressed. */
    public static CompoundTag read(DataInput input) throws IOException {
        if (input.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (CompoundTag) read(input, Tag.TAG_COMPOUND);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    private static Tag read(DataInput input, int type) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> new NumericTag((byte) type, input.readByte());
            case Tag.TAG_SHORT -> new NumericTag((byte) type, input.readShort());
            case Tag.TAG_INT -> new NumericTag((byte) type, input.readInt());
            case Tag.TAG_LONG -> new NumericTag((byte) type, input.readLong());
            case Tag.TAG_FLOAT -> new NumericTag((byte) type, input.readFloat());
            case Tag.TAG_DOUBLE -> new NumericTag((byte) type, input.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(input.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[input.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readInt();
                }
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                int elementType = input.readByte();
                ListTag list = new ListTag();
                for (int i = input.readInt(); i > 0; i--) {
                    list.add(read(input, elementType));
                }
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte id; (id = input.readByte()) != Tag.TAG_END; ) {
                    String key = input.readUTF();
                    compound.put(key, read(input, id));
                }
                yield compound;
            }
            // Byte arrays (type 7) and long arrays (type 12), which Minecraft's NbtIo reads, end
            // here with an IOException.
            default -> throw new IOException("Unsupported tag type " + type);
        };
    }
}
