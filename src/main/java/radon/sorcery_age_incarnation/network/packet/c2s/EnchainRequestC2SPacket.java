/*
 * Sent by an incarnated soul to ask its vessel to accept an enchainment. On the server the handler
 * checks that the sender is an incarnated soul, finds the vessel by its stored UUID among online
 * players, records the soul's UUID on the vessel as the pending enchainment and sends the vessel
 * an EnchainPromptS2CPacket. Each failed check returns without telling the sender.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.EnchainPromptS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class EnchainRequestC2SPacket {
    public EnchainRequestC2SPacket() {}

    public EnchainRequestC2SPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer incarnated = ctx.getSender();
            if (incarnated == null || incarnated.m_20194_() == null) return;

            if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) {
                return;
            }
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
            if (vesselUUID == null) return;

            // The lookup only finds players who are online, so a vessel that is not connected
            // means nothing is recorded or sent.
            ServerPlayer vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
            if (vessel == null) return;

            // The pending UUID is stored before the prompt goes out. The prompt carries the soul's
            // profile name and UUID.
            IncarnationDataUtil.setPendingEnchainUUID(vessel, incarnated.m_20148_());
            IncarnationPacketHandler.INSTANCE.sendTo(
                new EnchainPromptS2CPacket(incarnated.m_36316_().getName(), incarnated.m_20148_()),
                vessel.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
            );
        });
        ctx.setPacketHandled(true);
    }
}
