/*
 * Handles an incarnated soul's request to take over its vessel; the packet carries no data. On the
 * server thread the request must pass several checks. The sender must be an incarnated soul with a
 * vessel link, and the vessel must be online and pass m_6084_. The vessel must not be downed under
 * PlayerRevive or locked by the lifecycle handler, and must not already be controlled. Only then
 * is the sender's UUID stored as the vessel's pending takeover and a prompt sent to the vessel's
 * client. No control changes here; the prompt is the only outcome.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.event.IncarnationLifecycleEventHandler;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverPromptS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.util.PlayerReviveCompat;

public class TakeoverRequestC2SPacket {
    /**
     * Empty payload: the buffer constructor and encode both do nothing.
     */
    public TakeoverRequestC2SPacket() {
    }

    public TakeoverRequestC2SPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer incarnated = ctx.getSender();
            if (incarnated == null || incarnated.m_20194_() == null) return;

            // Only Incarnated Souls can request takeover
            if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) return;

            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
            if (vesselUUID == null) return;

            ServerPlayer vessel = incarnated.m_20194_().m_6846_()
                    .m_11259_(vesselUUID);
            // An offline vessel ends the request with no message, unlike the not-alive case below,
            // which tells the sender.
            if (vessel == null) return;
            if (!vessel.m_6084_()) {
                incarnated.m_213846_(Component.m_237113_("Your vessel is not alive.")
                        .m_130940_(ChatFormatting.YELLOW));
                return;
            }

            // Hard block during downed transition windows.
            if (PlayerReviveCompat.isLoaded() && PlayerReviveCompat.isPlayerDowned(vessel)) {
                incarnated.m_213846_(Component.m_237113_(
                                "Takeover is locked while your vessel is downed. Wait for recovery or death resolution.")
                        .m_130940_(ChatFormatting.YELLOW));
                return;
            }
            // Applies even when PlayerRevive is not loaded; the lifecycle handler's own lock gives
            // the same text as the downed check.
            if (IncarnationLifecycleEventHandler.isVesselTakeoverLocked(vessel)) {
                incarnated.m_213846_(Component.m_237113_(
                                "Takeover is locked while your vessel is downed. Wait for recovery or death resolution.")
                        .m_130940_(ChatFormatting.YELLOW));
                return;
            }

            // Already being controlled — ignore
            if (IncarnationDataUtil.isBeingControlled(vessel)) return;

            // Store pending request and ask the Vessel
            IncarnationDataUtil.setPendingTakeoverUUID(vessel, incarnated.m_20148_());

            // The prompt goes to the vessel's connection, not the sender's, and carries the
            // sender's m_36316_() name and UUID. The pending UUID is stored before this send.
            IncarnationPacketHandler.INSTANCE.sendTo(
                    new TakeoverPromptS2CPacket(
                            incarnated.m_36316_().getName(),
                            incarnated.m_20148_()
                    ),
                    vessel.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT
            );
        });
        // Marked handled immediately; all the checks above run afterwards in the queued task.
        ctx.setPacketHandled(true);
    }
}
