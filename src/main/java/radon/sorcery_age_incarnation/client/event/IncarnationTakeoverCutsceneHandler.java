/*
 * Keeps a cutscene tick counter for the takeover and clears client incarnation state on logout.
 * The cutscene itself is disabled. triggerCutscene never sets the counter above zero and only
 * zeroes it when a player and level are loaded, and each client tick zeroes any positive value.
 * Logging out resets this counter, ClientIncarnationState and TakeoverMarkingState, so nothing
 * carries over into the next session.
 */
package radon.sorcery_age_incarnation.client.event;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.TakeoverMarkingState;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IncarnationTakeoverCutsceneHandler {
    private static int remainingCutsceneTicks;

    private IncarnationTakeoverCutsceneHandler() {
    }

    public static void triggerCutscene(int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91073_ != null) {
            // The cutscene is disabled; clear any pending state instead.
            stopCutscene();
            return;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level loaded, the state is reset every tick, so nothing lingers
        // between worlds.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            resetState();
            return;
        }

        if (remainingCutsceneTicks > 0) {
            stopCutscene();
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout clears all three pieces of client state together, so the next login starts with
        // no incarnation, takeover markings or cutscene left over.
        resetState();
        ClientIncarnationState.reset();
        TakeoverMarkingState.reset();
    }

    private static void stopCutscene() {
        remainingCutsceneTicks = 0;
    }

    private static void resetState() {
        stopCutscene();
    }
}
