/*
 * Sends one int, the eaten test-fragment count, from server to client, where the handler stores it
 * through ClientIncarnationState.setTestFragmentCount on the main thread. encode and the buffer
 * constructor use matching buffer calls for that one field, so the wire layout is just the count.
 */
package radon.sorcery_age_incarnation.network.packet.s2c;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.client.ClientIncarnationState;

/**
 * Server-to-client packet carrying how many test fragments the player has eaten.
 */
public class SyncTestFragmentCountS2CPacket {
    private final int count;

    public SyncTestFragmentCountS2CPacket(int count) {
        this.count = count;
    }

    public SyncTestFragmentCountS2CPacket(FriendlyByteBuf buf) {
        this.count = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(count);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested supplier lets DistExecutor run the setter only on the client, so
        // ClientIncarnationState is never touched server-side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientIncarnationState.setTestFragmentCount(count)));
        ctx.setPacketHandled(true);
    }
}
