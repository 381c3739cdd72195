package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

/**
 * Client -> Server: The soul (controller) voluntarily relinquishes control back to the vessel.
 * Only valid when the sender is an incarnated soul currently controlling their vessel.
 */
public class RelinquishControlC2SPacket {
    /**
     * The controlling soul hands its vessel back. Every failed check returns silently, without a
     * message.
     */
    public RelinquishControlC2SPacket() {
    }

    public RelinquishControlC2SPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer incarnated = ctx.getSender();
            if (incarnated == null || incarnated.getServer() == null) return;

            // Must be an incarnated soul
            if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) return;

            // Get the vessel
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
            if (vesselUUID == null) return;

            ServerPlayer vessel = incarnated.getServer().getPlayerList().getPlayer(vesselUUID);
            if (vessel == null) return;

            // The sender must be the current controller
            if (!IncarnationDataUtil.isBeingControlled(vessel)) return;
            if (!incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) return;

            TakeoverResponseC2SPacket.revertTakeover(vessel, incarnated);
        });
        ctx.setPacketHandled(true);
    }
}
