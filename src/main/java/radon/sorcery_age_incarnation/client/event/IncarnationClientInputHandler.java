/*
 * Polls the mod's key bindings at the end of every client tick and turns presses into server
 * packets or a screen, gated by the incarnation state held in ClientIncarnationState. The same
 * tick also drives the takeover countdown in that state, decrementing it while a takeover is
 * active and zeroing it otherwise. Each binding is honoured only in its own state; while inactive,
 * its queued presses are drained so they cannot fire later, once the state changes.
 */
package radon.sorcery_age_incarnation.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.ShrineTravelScreen;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.CycleTrackedFragmentC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.SwitchVesselTechniqueC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.VisitInnateDomainC2SPacket;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IncarnationClientInputHandler {
    private IncarnationClientInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, so the countdown moves once per tick instead of once per
        // phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Without a local player nothing is updated, not even the countdown.
        if (player == null) {
            return;
        }

        // A takeover needs all four conditions: incarnated, linked to a vessel, not possessing
        // offline, and the player check negated on the last line being false.
        boolean inTakeover = ClientIncarnationState.isIncarnated()
                && ClientIncarnationState.getVesselUUID() != null
                && !ClientIncarnationState.isOfflinePossessing()
                && !player.m_5833_();
        if (inTakeover) {
            ClientIncarnationState.decrementTakeoverRemainingTicks();
        } else {
            ClientIncarnationState.setTakeoverRemainingTicks(0);
        }

        // The countdown update sits above this early return, so the countdown keeps running even
        // when the key handling below is skipped.
        if (minecraft.f_91080_ != null) {
            return;
        }

        boolean incarnatedSoul = ClientIncarnationState.isIncarnated();
        // Before a vessel is linked, only the shrine travel key is live. For example, incarnated
        // with a null vessel UUID, pressing the key opens ShrineTravelScreen.
        boolean preLinkIncarnated = incarnatedSoul && ClientIncarnationState.getVesselUUID() == null;
        if (preLinkIncarnated) {
            // An if consumes one press per tick, so further queued presses stay queued and are
            // handled on later ticks.
            if (IncarnationKeyMappings.OPEN_SHRINE_TRAVEL.m_90859_()) {
                minecraft.m_91152_(new ShrineTravelScreen());
            }
        } else {
            while (IncarnationKeyMappings.OPEN_SHRINE_TRAVEL.m_90859_()) {
                // Drain clicks while this binding is inactive.
            }
        }

        if (incarnatedSoul) {
            if (IncarnationKeyMappings.CYCLE_TRACKED_FRAGMENT.m_90859_()) {
                IncarnationPacketHandler.INSTANCE.sendToServer(new CycleTrackedFragmentC2SPacket());
            }
        } else {
            while (IncarnationKeyMappings.CYCLE_TRACKED_FRAGMENT.m_90859_()) {
                // Drain clicks while this binding is inactive.
            }
        }

        if (inTakeover) {
            if (IncarnationKeyMappings.SWITCH_VESSEL_TECHNIQUE.m_90859_()) {
                IncarnationPacketHandler.INSTANCE.sendToServer(new SwitchVesselTechniqueC2SPacket());
            }
        } else {
            while (IncarnationKeyMappings.SWITCH_VESSEL_TECHNIQUE.m_90859_()) {
                // Drain clicks while this binding is inactive.
            }
        }

        // Visiting the innate domain has no state gate. At most one packet goes out per tick, and
        // the loop below discards any other presses queued for the same tick.
        if (IncarnationKeyMappings.VISIT_INNATE_DOMAIN.m_90859_()) {
            IncarnationPacketHandler.INSTANCE.sendToServer(new VisitInnateDomainC2SPacket());
        }
        while (IncarnationKeyMappings.VISIT_INNATE_DOMAIN.m_90859_()) {
            // Drain repeated key queue entries in one tick.
        }
    }
}
