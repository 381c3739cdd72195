/*
 * Server-to-client message whose only payload is a duration in ticks. On the client, that duration
 * is passed to IncarnationTakeoverCutsceneHandler.triggerCutscene on the main thread. encode and
 * the buffer constructor each handle that single field with matching calls, so any new field has
 * to be added to both, in the same order.
 */
package radon.sorcery_age_incarnation.network.packet.s2c;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.client.event.IncarnationTakeoverCutsceneHandler;

/**
 * Server-to-client packet starting the takeover cutscene for the given number of ticks.
 */
public class TakeoverCutsceneS2CPacket {
    private final int durationTicks;

    public TakeoverCutsceneS2CPacket(int durationTicks) {
        this.durationTicks = durationTicks;
    }

    public TakeoverCutsceneS2CPacket(FriendlyByteBuf buf) {
        this.durationTicks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(durationTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor only runs the trigger on the client, so a dedicated server never loads the
        // client cutscene handler class.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> IncarnationTakeoverCutsceneHandler.triggerCutscene(durationTicks)));
        ctx.setPacketHandled(true);
    }
}
