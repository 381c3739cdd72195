// Stand-in for Minecraft's SavedData: data a level keeps by name, which subclasses write to a tag.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    /** Writes the data into the tag; subclasses override this or its other name, m_7176_. */
    public CompoundTag save(CompoundTag tag) {
        return m_7176_(tag);
    }

    /** save */
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }

    /** Marks the data as changed so that it is saved. */
    public void setDirty() {
    }

    /** setDirty */
    public void m_77762_() {
        // No-op; Minecraft flags data for saving.
        setDirty();
    }
}
