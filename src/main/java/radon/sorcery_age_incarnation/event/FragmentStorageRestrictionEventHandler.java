/*
 * When a server-side player closes a container, takes every Incarnated Fragment out of an ender
 * chest menu and hands each one back to that player, then looks at any menu for owned fragments
 * held in block-entity slots. The ender chest pass reads the ender chest container directly. The
 * anchor pass reads the menu's slots and runs on every close, so an ender chest menu's fragments
 * are already cleared before that pass reads them. An anchor is written through
 * IncarnationDataUtil only for an owner who is online and is an incarnated soul.
 */
package radon.sorcery_age_incarnation.event;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FragmentStorageRestrictionEventHandler {
    private FragmentStorageRestrictionEventHandler() {}

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // A close event whose entity is not a ServerPlayer returns here, so neither pass runs.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        AbstractContainerMenu menu = event.getContainer();

        boolean isEnderChestMenu = menu instanceof ChestMenu chestMenu
                && chestMenu.m_39261_() instanceof PlayerEnderChestContainer;
        // This repeats the isEnderChestMenu test so that chestMenu and enderChest are bound for
        // use in the loop.
        if (isEnderChestMenu && menu instanceof ChestMenu chestMenu && chestMenu.m_39261_() instanceof PlayerEnderChestContainer enderChest) {
            boolean removedAny = false;
            for (int slot = 0; slot < enderChest.m_6643_(); slot++) {
                ItemStack stack = enderChest.m_8020_(slot);
                if (stack.m_41619_() || !(stack.m_41720_() instanceof IncarnatedFragmentItem)) {
                    continue;
                }
                // The copy is taken before the slot is overwritten, so the stack handed back is
                // kept after the slot is reset.
                ItemStack extracted = stack.m_41777_();
                enderChest.m_6836_(slot, ItemStack.f_41583_);
                removedAny = true;
                // When the first call returns false, the copy goes through the second call
                // instead, so every extracted stack is passed to one of the two.
                if (!player.m_150109_().m_36054_(extracted)) {
                    player.m_36176_(extracted, false);
                }
            }
            // The container is marked and the player is warned once per close, however many
            // fragments were taken.
            if (removedAny) {
                enderChest.m_6596_();
                player.m_213846_(Component.m_237113_("Incarnated Fragments cannot be stored in Ender Chests.").m_130940_(ChatFormatting.RED));
            }
        }

        // Record the block entity an owned Incarnated Fragment was stored in as the owner's fragment anchor.
        for (Slot slot : menu.f_38839_) {
            // Slots whose container is not a block entity, such as the player's own inventory, are
            // skipped, so only storage with a world position can become an anchor.
            if (!(slot.f_40218_ instanceof BlockEntity blockEntity)) {
                continue;
            }
            ItemStack stack = slot.m_7993_();
            if (stack.m_41619_() || !(stack.m_41720_() instanceof IncarnatedFragmentItem)) {
                continue;
            }

            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128403_("IncarnatedOwnerUUID")) {
                continue;
            }

            int fragmentIndex = tag.m_128451_("FragmentIndex");
            // A fragment with no owner UUID, or with a FragmentIndex of zero or less, records
            // nothing.
            if (fragmentIndex <= 0) {
                continue;
            }

            UUID ownerUUID = tag.m_128342_("IncarnatedOwnerUUID");
            // The owner is looked up among online players only, so an offline owner, or a player
            // with no server, gets no anchor.
            ServerPlayer owner = player.m_20194_() != null
                    ? player.m_20194_().m_6846_().m_11259_(ownerUUID)
                    : null;
            if (owner == null) {
                continue;
            }

            if (!IncarnationDataUtil.isIncarnatedSoul(owner)) {
                continue;
            }

            // The anchor pairs the block entity's position with the closing player's dimension,
            // not the owner's, and is keyed by the fragment index.
            IncarnationDataUtil.setStoredFragmentAnchor(owner, fragmentIndex, blockEntity.m_58899_(), player.m_9236_().m_46472_());
        }
    }
}
