/*
 * Tells clients whether a player is controlling during a takeover, how far its fade has progressed
 * in ticks, and which vessel it is disguised as, then passes these to
 * TakeoverMarkingState.applyState. A disguise vessel is kept only while controlling, both when the
 * packet is built and when it is encoded.
 */
package radon.sorcery_age_incarnation.network.packet.s2c;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.client.TakeoverMarkingState;

public class TakeoverVisualStateS2CPacket {
    private final UUID playerUUID;
    private final boolean controlling;
    private final int fadeProgressTicks;
    private final UUID disguiseVesselUUID;

    public TakeoverVisualStateS2CPacket(UUID playerUUID, boolean controlling, int fadeProgressTicks,
                                        UUID disguiseVesselUUID) {
        this.playerUUID = playerUUID;
        this.controlling = controlling;
        this.fadeProgressTicks = Math.max(0, fadeProgressTicks);
        // Dropping the vessel when not controlling means a released player carries no disguise;
        // for example, controlling=false with a vessel UUID yields null.
        this.disguiseVesselUUID = controlling ? disguiseVesselUUID : null;
    }

    public TakeoverVisualStateS2CPacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        this.controlling = buf.readBoolean();
        this.fadeProgressTicks = Math.max(0, buf.m_130242_());
        this.disguiseVesselUUID = buf.readBoolean() ? buf.m_130259_() : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(this.playerUUID);
        buf.writeBoolean(this.controlling);
        buf.m_130130_(this.fadeProgressTicks);
        // The flag is rechecked against controlling so that the wire never carries a disguise for
        // a non-controlling player. A missing vessel writes false and decodes as null.
        boolean hasDisguiseVessel = this.controlling && this.disguiseVesselUUID != null;
        buf.writeBoolean(hasDisguiseVessel);
        if (hasDisguiseVessel) {
            buf.m_130077_(this.disguiseVesselUUID);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TakeoverMarkingState.applyState(this.playerUUID, this.controlling,
                        this.fadeProgressTicks, this.disguiseVesselUUID)));
        ctx.setPacketHandled(true);
    }
}
