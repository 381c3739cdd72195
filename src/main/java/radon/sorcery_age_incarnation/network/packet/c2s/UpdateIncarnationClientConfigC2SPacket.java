/*
 * Carries one boolean, the client's resonance-ping setting, from client to server. The wire form
 * is that boolean alone, so encode and the buffer constructor must stay paired. On the server's
 * main thread the handler stores the value on the sending player. A message with no sender is
 * dropped.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

/**
 * Sent at login with the client's resonance-ping setting, which the server stores on the sender.
 */
public class UpdateIncarnationClientConfigC2SPacket {
    private final boolean resonancePings;

    public UpdateIncarnationClientConfigC2SPacket(boolean resonancePings) {
        this.resonancePings = resonancePings;
    }

    public UpdateIncarnationClientConfigC2SPacket(FriendlyByteBuf buf) {
        this.resonancePings = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(resonancePings);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // enqueueWork runs the store on the main server thread rather than the network thread,
        // where changing player data would race the game loop.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }

            IncarnationDataUtil.setResonancePingsEnabled(player, resonancePings);
        });
        ctx.setPacketHandled(true);
    }
}
