// Stand-in for Minecraft's Slot: one slot of a container as a menu shows it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** container */
    public final Container f_40218_;
    private final int slot;

    public Slot(Container container, int slot) {
        this.f_40218_ = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return f_40218_.getItem(slot);
    }

    /** getItem */
    public ItemStack m_7993_() {
        return getItem();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public void set(ItemStack stack) {
        f_40218_.setItem(slot, stack);
        f_40218_.setChanged();
    }

    /** Places a stack into an empty slot if the slot takes it; what is not placed is returned. */
    public ItemStack safeInsert(ItemStack stack) {
        // This only fills an empty slot with the whole stack. Minecraft also merges into a
        // matching stack and splits at its limit.
        if (stack.isEmpty() || !mayPlace(stack) || !getItem().isEmpty()) {
            return stack;
        }
        set(stack);
        return ItemStack.EMPTY;
    }
}
