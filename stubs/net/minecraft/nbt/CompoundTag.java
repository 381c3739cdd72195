// Stand-in for Minecraft's CompoundTag: named tags; a read of a missing or mistyped key gives the
// type's empty value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag((byte) TAG_LONG, value));
    }

    public void putFloat(String key, float value) {
        put(key, new NumericTag((byte) TAG_FLOAT, value));
    }

    public void putDouble(String key, double value) {
        put(key, new NumericTag((byte) TAG_DOUBLE, value));
    }

    public void putByte(String key, byte value) {
        put(key, new NumericTag((byte) TAG_BYTE, value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        // A tag that is not an int array throws ClassCastException, and one shorter than four ints
        // throws ArrayIndexOutOfBoundsException, where Minecraft throws IllegalArgumentException;
        // extra ints are ignored here.
        int[] ints = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        return actual == type || type == TAG_ANY_NUMERIC && tags.get(key) instanceof NumericTag;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag : new NumericTag((byte) TAG_BYTE, (byte) 0);
    }

    public int getInt(String key) {
        return number(key).getAsInt();
    }

    public long getLong(String key) {
        return number(key).getAsLong();
    }

    public float getFloat(String key) {
        return number(key).getAsFloat();
    }

    public double getDouble(String key) {
        return number(key).getAsDouble();
    }

    public byte getByte(String key) {
        return number(key).getAsByte();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return contains(key, TAG_STRING) ? tags.get(key).getAsString() : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type) ? list : new ListTag();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag compound && tags.get(key) instanceof CompoundTag mine) {
                mine.merge(compound);
            } else {
                put(key, value.copy());
            }
        });
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.put(key, value.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        // Gives the map's toString, as {id=5}, not Minecraft's SNBT text, as {id:5}.
        return tags.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    /** put */
    public Tag m_128365_(String key, Tag value) {
        return put(key, value);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        putInt(key, value);
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        putLong(key, value);
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        putFloat(key, value);
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        putDouble(key, value);
    }

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        putBoolean(key, value);
    }

    /** putString */
    public void m_128359_(String key, String value) {
        putString(key, value);
    }

    /** putUUID */
    public void m_128362_(String key, UUID value) {
        putUUID(key, value);
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return hasUUID(key);
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        return getUUID(key);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return contains(key);
    }

    /** contains, of a type */
    public boolean m_128425_(String key, int type) {
        return contains(key, type);
    }

    /** getInt */
    public int m_128451_(String key) {
        return getInt(key);
    }

    /** getLong */
    public long m_128454_(String key) {
        return getLong(key);
    }

    /** getFloat */
    public float m_128457_(String key) {
        return getFloat(key);
    }

    /** getDouble */
    public double m_128459_(String key) {
        return getDouble(key);
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return getBoolean(key);
    }

    /** getString */
    public String m_128461_(String key) {
        return getString(key);
    }

    /** getCompound */
    public CompoundTag m_128469_(String key) {
        return getCompound(key);
    }

    /** getList */
    public ListTag m_128437_(String key, int type) {
        return getList(key, type);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return getAllKeys();
    }

    /** remove */
    public void m_128473_(String key) {
        remove(key);
    }

    /** copy */
    public CompoundTag m_6426_() {
        return copy();
    }
}
