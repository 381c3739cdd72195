/*
 * Tells the receiving client to open the Innate Severance outcome choice. The message has no
 * payload, so encode writes nothing and the buffer constructor reads nothing. The handler defers
 * to the main thread and, only on the client side, calls
 * ClientPromptHandler.openInnateSeveranceOutcome.
 */
package radon.sorcery_age_incarnation.network.packet.s2c;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.client.ClientPromptHandler;

/**
 * Server-to-client packet asking the duel winner's client to open the outcome choice.
 */
public class OpenInnateSeveranceOutcomeS2CPacket {
    public OpenInnateSeveranceOutcomeS2CPacket() {}

    public OpenInnateSeveranceOutcomeS2CPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor keeps the client-only ClientPromptHandler from being loaded when this
        // handler runs on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> ClientPromptHandler::openInnateSeveranceOutcome));
        ctx.setPacketHandled(true);
    }
}
