/*
 * Handles a client request to move an incarnated soul to one of its shrine anchors, carrying only
 * a shrine slot index. On the server thread, it accepts the request only when the sender is an
 * incarnated soul with no vessel link and the pre-link shrine restriction is active. It then
 * checks the index against the sender's shrine list and resolves the anchor. It passes the
 * anchor's level and coordinates to m_8999_, records the slot as selected and reports the fragment
 * number in chat.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.util.FragmentAnchorResolver;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class ShrineTeleportRequestC2SPacket {
    /**
     * Zero-based slot into the list from getShrinePositions; any int can arrive from the client,
     * so handle bounds-checks it.
     */
    private final int shrineIndex;

    public ShrineTeleportRequestC2SPacket(int shrineIndex) {
        this.shrineIndex = shrineIndex;
    }

    /**
     * Reads exactly one int, matching the single writeInt in encode; the two must stay in the same
     * order and width.
     */
    public ShrineTeleportRequestC2SPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(this.shrineIndex);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The queued lambda runs later on the main server thread, while setPacketHandled below
        // marks the packet handled right away.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || player.m_20194_() == null) {
                return;
            }

            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                return;
            }

            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
            // Souls that already have a vessel are rejected silently, so this path serves only the
            // unlinked state.
            if (vesselUUID != null) {
                return;
            }

            if (!IncarnationDataUtil.isPreLinkShrineRestrictionActive(player)) {
                return;
            }

            List<BlockPos> shrines = IncarnationDataUtil.getShrinePositions(player);
            // With three shrines, only indices 0 to 2 pass; -1 or 3 produce the red error message.
            if (this.shrineIndex < 0 || this.shrineIndex >= shrines.size()) {
                player.m_213846_(Component.m_237113_("Invalid fragment selection.").m_130940_(ChatFormatting.RED));
                return;
            }

            FragmentAnchorResolver.FragmentAnchor anchor = FragmentAnchorResolver.resolveSelectedFragmentAnchor(player, this.shrineIndex, true);
            if (anchor == null || anchor.level() == null) {
                player.m_213846_(Component.m_237113_("Fragment anchor is unavailable right now.").m_130940_(ChatFormatting.RED));
                return;
            }

            // Keeps the player's own m_146908_ and m_146909_ values, so only level and position
            // change.
            player.m_8999_(anchor.level(), anchor.x(), anchor.y(), anchor.z(), player.m_146908_(), player.m_146909_());
            IncarnationDataUtil.setSelectedShrineIndex(player, this.shrineIndex);
            int fragmentIndex = IncarnationDataUtil.getFragmentIndexForSelectedSlot(player, this.shrineIndex);
            // A non-positive mapped fragment index falls back to slot plus one, so slot 0 is
            // reported as fragment 1.
            if (fragmentIndex <= 0) {
                fragmentIndex = this.shrineIndex + 1;
            }
            player.m_213846_(Component.m_237113_("Attuned to fragment " + fragmentIndex + ".")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        });
        ctx.setPacketHandled(true);
    }
}
