package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

/**
 * Sent by the visit key. The sender gets the visit result's message, red on failure and dark purple
 * on success, as the command's visit gives it.
 */
public class VisitInnateDomainC2SPacket {
    /**
     * This packet has no payload. The sender alone says who visits.
     */
    public VisitInnateDomainC2SPacket() {}

    public VisitInnateDomainC2SPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The work is queued for the main thread because the handler runs on the network thread.
        // The packet is marked handled outside the queued task.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A null sender means the packet did not come from a player connection, so there is no
            // one to move or answer.
            if (player == null) {
                return;
            }

            InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.visitSoulDomain(player);
            player.m_213846_(result.message().m_6881_().m_130940_(result.success() ? ChatFormatting.DARK_PURPLE : ChatFormatting.RED));
        });
        ctx.setPacketHandled(true);
    }
}
