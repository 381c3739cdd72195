/*
 * Registers the takeover timer overlay under the id incarnation_takeover_timer, placed above all
 * other GUI overlays so it draws on top of the rest of the HUD.
 */
package radon.sorcery_age_incarnation.client.event;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.client.gui.overlay.TakeoverTimerOverlay;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IncarnationOverlayEventHandler {
    private IncarnationOverlayEventHandler() {
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("incarnation_takeover_timer", TakeoverTimerOverlay.OVERLAY);
    }
}
