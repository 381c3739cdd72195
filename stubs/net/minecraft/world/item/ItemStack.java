// Stand-in for Minecraft's ItemStack: a count of one item with optional tag data.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /** A stack saved with save(CompoundTag); an unknown item gives the empty stack. */
    public static ItemStack of(CompoundTag tag) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(tag.getString("id")));
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.getByte("Count"));
        if (tag.contains("tag", Tag.TAG_COMPOUND)) {
            stack.tag = tag.getCompound("tag").copy();
        }
        return stack;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("id", String.valueOf(ForgeRegistries.ITEMS.getKey(getItem())));
        tag.putByte("Count", (byte) count);
        if (this.tag != null) {
            tag.put("tag", this.tag.copy());
        }
        return tag;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return isEmpty();
    }

    public Item getItem() {
        // An empty stack gives null here, where Minecraft gives the air item, so toString prints
        // "0 null" for it.
        return isEmpty() ? null : item;
    }

    /** getItem */
    public Item m_41720_() {
        return getItem();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** is */
    public boolean m_150930_(Item other) {
        return is(other);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** shrink */
    public void m_41774_(int amount) {
        shrink(amount);
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getMaxStackSize();
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    /** copy */
    public ItemStack m_41777_() {
        return copy();
    }

    public boolean hasTag() {
        return !isEmpty() && tag != null && !tag.isEmpty();
    }

    /** hasTag */
    public boolean m_41782_() {
        return hasTag();
    }

    public CompoundTag getTag() {
        return tag;
    }

    /** getTag */
    public CompoundTag m_41783_() {
        return getTag();
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        return getOrCreateTag();
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public UseAnim getUseAnimation() {
        return isEmpty() ? UseAnim.NONE : item.m_6164_(this);
    }

    public int getUseDuration() {
        return isEmpty() ? 0 : item.m_8105_(this);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
