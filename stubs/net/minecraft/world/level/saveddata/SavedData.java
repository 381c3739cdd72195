// Stand-in for Minecraft's SavedData: data a level keeps by name, saved to a tag when dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** Writes the data into the tag; subclasses override this or its other name, m_7176_. */
    public CompoundTag save(CompoundTag tag) {
        return m_7176_(tag);
    }

    /** save */
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }

    public void setDirty() {
        setDirty(true);
    }

    /** setDirty */
    public void m_77762_() {
        setDirty();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
