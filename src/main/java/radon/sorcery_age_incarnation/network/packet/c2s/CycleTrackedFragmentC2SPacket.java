/*
 * Moves an incarnated soul's tracked fragment to the next shrine slot that can be resolved,
 * searching slots in order and wrapping around. The message has no payload. The handler reads the
 * shrine list and the selected index from IncarnationDataUtil, asks FragmentAnchorResolver for
 * each candidate slot, stores the first slot that resolves to an anchor with a level, and shows
 * the fragment number on the action bar.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.util.FragmentAnchorResolver;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class CycleTrackedFragmentC2SPacket {
    public CycleTrackedFragmentC2SPacket() {}

    public CycleTrackedFragmentC2SPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Returns without any message when the sender is missing or has no server.
            if (player == null || player.m_20194_() == null) {
                return;
            }

            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                return;
            }

            List<BlockPos> shrines = IncarnationDataUtil.getShrinePositions(player);
            if (shrines.isEmpty()) {
                player.m_5661_(Component.m_237113_("No fragments are available to track.").m_130940_(ChatFormatting.RED), true);
                return;
            }

            int selectedIndex = IncarnationDataUtil.getSelectedShrineIndex(player);
            // An index outside the list is treated as -1, so the search starts at slot 0.
            int startIndex = selectedIndex >= 0 && selectedIndex < shrines.size() ? selectedIndex : -1;
            int nextIndex = -1;
            // The search tries each slot once and checks the current slot last. With 3 shrines and
            // slot 2 selected, it tries 0, 1 and then 2, so the selection stays on 2 only if no
            // other slot resolves.
            for (int offset = 1; offset <= shrines.size(); offset++) {
                int candidate = (startIndex + offset) % shrines.size();
                // A slot with no anchor, or with an anchor whose level is null, is skipped.
                FragmentAnchorResolver.FragmentAnchor anchor = FragmentAnchorResolver.resolveSelectedFragmentAnchor(player, candidate, true);
                if (anchor == null || anchor.level() == null) {
                    continue;
                }
                nextIndex = candidate;
                break;
            }

            if (nextIndex < 0) {
                player.m_5661_(Component.m_237113_("No remaining fragments can be tracked right now.").m_130940_(ChatFormatting.RED), true);
                return;
            }

            IncarnationDataUtil.setSelectedShrineIndex(player, nextIndex);
            int fragmentIndex = IncarnationDataUtil.getFragmentIndexForSelectedSlot(player, nextIndex);
            // A fragment index of zero or less falls back to the slot number plus one. For
            // example, slot 0 is shown as fragment 1.
            if (fragmentIndex <= 0) {
                fragmentIndex = nextIndex + 1;
            }

            player.m_5661_(Component.m_237113_("Tracking fragment " + fragmentIndex + ".").m_130940_(ChatFormatting.DARK_PURPLE), true);
        });
        ctx.setPacketHandled(true);
    }
}
