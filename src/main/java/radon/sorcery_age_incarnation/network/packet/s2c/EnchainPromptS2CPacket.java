/*
 * Carries a requester's name and UUID from server to client so that ClientPromptHandler shows the
 * enchain prompt for that requester there. The buffer constructor reads the two values in the same
 * order that encode writes them.
 */
package radon.sorcery_age_incarnation.network.packet.s2c;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.client.ClientPromptHandler;

public class EnchainPromptS2CPacket {

    private final String requesterName;
    private final UUID requesterUUID;

    public EnchainPromptS2CPacket(String requesterName, UUID requesterUUID) {
        this.requesterName = requesterName;
        this.requesterUUID = requesterUUID;
    }

    public EnchainPromptS2CPacket(FriendlyByteBuf buf) {
        this.requesterName = buf.m_130277_();
        this.requesterUUID = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(requesterName);
        buf.m_130077_(requesterUUID);
    }

    /**
     * Display is queued onto the client's main thread, and DistExecutor confines the call to the
     * client side. The packet is marked handled right away, before that queued work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPromptHandler.showEnchainPrompt(requesterName, requesterUUID)));
        ctx.setPacketHandled(true);
    }
}
