// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int MAIN = 36;
    private static final int ARMOR = 4;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[MAIN + ARMOR + 1];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    @Override
    public void setChanged() {
    }

    public ItemStack getSelected() {
        return slots[selected];
    }

    public ItemStack offhand() {
        return slots[MAIN + ARMOR];
    }

    /** Puts a stack into matching stacks, then empty main slots; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < MAIN && !stack.isEmpty(); slot++) {
            ItemStack held = slots[slot];
            if (!held.isEmpty() && held.getItem() == stack.getItem() && Objects.equals(held.getTag(), stack.getTag())) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.setCount(held.getCount() + moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < MAIN && !stack.isEmpty(); slot++) {
            if (slots[slot].isEmpty()) {
                slots[slot] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    /** add */
    public boolean m_36054_(ItemStack stack) {
        return add(stack);
    }

    /** Drops every stack at the player's feet and empties the slots. */
    public void dropAll() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (!slots[slot].isEmpty()) {
                player.drop(slots[slot], true);
                slots[slot] = ItemStack.EMPTY;
            }
        }
    }

    private static int savedSlot(int slot) {
        return slot < MAIN ? slot : slot < MAIN + ARMOR ? 100 + slot - MAIN : 150;
    }

    public ListTag save(ListTag list) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (!slots[slot].isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) savedSlot(slot));
                list.add(slots[slot].save(tag));
            }
        }
        return list;
    }

    /** save */
    public ListTag m_36026_(ListTag list) {
        return save(list);
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int saved = tag.getByte("Slot") & 255;
            for (int slot = 0; slot < slots.length; slot++) {
                if (savedSlot(slot) == saved) {
                    slots[slot] = ItemStack.of(tag);
                }
            }
        }
    }

    /** load */
    public void m_36035_(ListTag list) {
        load(list);
    }
}
