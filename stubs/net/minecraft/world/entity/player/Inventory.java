// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Only the slot layout, adding, dropping and saving; Minecraft's Inventory also removes items,
 * finds free slots and ticks each stack every game tick.
 */
public class Inventory implements Container {
    public final Player player;
    /** items: the main slots, the hotbar first. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(36, ItemStack.EMPTY);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.withSize(4, ItemStack.EMPTY);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.withSize(1, ItemStack.EMPTY);
    /** selected: the hotbar slot in hand. */
    public int f_35977_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return slot >= 0 ? compartment.get(slot) : ItemStack.EMPTY;
            }
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    /**
     * Does nothing, where Minecraft's Inventory counts each change.
     */
    @Override
    public void setChanged() {
    }

    public ItemStack getSelected() {
        return f_35974_.get(f_35977_);
    }

    /** Puts a stack into matching stacks, then empty main slots; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        // Goes through the main slots in order only: unlike Minecraft's, it never prefers the
        // selected slot or the offhand, and gives creative players and damaged items no special
        // handling.
        for (int slot = 0; slot < f_35974_.size() && !stack.isEmpty(); slot++) {
            ItemStack held = f_35974_.get(slot);
            if (!held.isEmpty() && held.getItem() == stack.getItem() && Objects.equals(held.getTag(), stack.getTag())) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.setCount(held.getCount() + moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < f_35974_.size() && !stack.isEmpty(); slot++) {
            if (f_35974_.get(slot).isEmpty()) {
                f_35974_.set(slot, stack.copy());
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
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                player.drop(getItem(slot), true);
                setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    /** The slot number saved for a slot: main slots as they are, armour from 100, the offhand at 150. */
    private int savedSlot(int slot) {
        return slot < f_35974_.size() ? slot : slot < f_35974_.size() + f_35975_.size() ? 100 + slot - f_35974_.size() : 150;
    }

    public ListTag save(ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) savedSlot(slot));
                list.add(getItem(slot).save(tag));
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
            for (int slot = 0; slot < getContainerSize(); slot++) {
                if (savedSlot(slot) == saved) {
                    setItem(slot, ItemStack.of(tag));
                }
            }
        }
    }

    /** load */
    public void m_36035_(ListTag list) {
        load(list);
    }
}
