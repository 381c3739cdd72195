// Stand-in for Minecraft's Container: numbered slots of item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Only size, get, set, change marking and clearing exist here; Minecraft's Container also has
 * removeItem, stillValid and a stack limit.
 */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    default void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }

    /** getContainerSize */
    default int m_6643_() {
        return getContainerSize();
    }

    /** getItem */
    default ItemStack m_8020_(int slot) {
        return getItem(slot);
    }

    /** setItem */
    default void m_6836_(int slot, ItemStack stack) {
        setItem(slot, stack);
    }

    /** clearContent */
    default void m_6211_() {
        clearContent();
    }

    /** setChanged */
    default void m_6596_() {
        setChanged();
    }
}
