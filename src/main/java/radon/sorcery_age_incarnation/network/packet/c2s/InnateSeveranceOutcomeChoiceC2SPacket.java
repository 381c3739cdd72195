/*
 * Carries one boolean from the client, whether to take the vessel's body after a win, and passes
 * it to InnateDomainDuelManager.choosePostWinBody on the server thread. The manager decides the
 * outcome; the handler only relays its message, gold on success and red otherwise.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

public class InnateSeveranceOutcomeChoiceC2SPacket {
    private final boolean inheritVesselBody;

    public InnateSeveranceOutcomeChoiceC2SPacket(boolean inheritVesselBody) {
        this.inheritVesselBody = inheritVesselBody;
    }

    public InnateSeveranceOutcomeChoiceC2SPacket(FriendlyByteBuf buf) {
        this.inheritVesselBody = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.inheritVesselBody);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }

            InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.choosePostWinBody(player, inheritVesselBody);
            // With a null message the player gets no chat feedback.
            if (result.message() != null) {
                ChatFormatting style = result.success() ? ChatFormatting.GOLD : ChatFormatting.RED;
                // copy() styles a duplicate, leaving the component returned by the manager
                // unchanged.
                player.sendSystemMessage(result.message().copy().withStyle(style));
            }
        });
        ctx.setPacketHandled(true);
    }
}
