// Stand-in for Minecraft's IntTag: an int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int value) {
        super((byte) TAG_INT, value);
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }
}
