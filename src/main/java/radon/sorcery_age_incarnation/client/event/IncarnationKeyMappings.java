/*
 * Defines the mod's four key bindings in one shared category and registers them on the mod bus
 * during RegisterKeyMappingsEvent. Registration makes them appear in the controls menu and lets
 * players rebind them. The public constants are polled by the client tick input handler, which
 * decides when each one is honoured.
 */
package radon.sorcery_age_incarnation.client.event;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IncarnationKeyMappings {
    /**
     * The defaults are V, J, B and N. Players can rebind them, so other code must query these
     * mappings rather than test raw key codes.
     */
    public static final KeyMapping OPEN_SHRINE_TRAVEL = new KeyMapping(
            "key.sorcery_age_incarnation.open_shrine_travel",
            InputConstants.KEY_V,
            "key.categories.sorcery_age_incarnation"
    );

    public static final KeyMapping SWITCH_VESSEL_TECHNIQUE = new KeyMapping(
            "key.sorcery_age_incarnation.switch_vessel_technique",
            InputConstants.KEY_J,
            "key.categories.sorcery_age_incarnation"
    );

    public static final KeyMapping VISIT_INNATE_DOMAIN = new KeyMapping(
            "key.sorcery_age_incarnation.visit_innate_domain",
            InputConstants.KEY_B,
            "key.categories.sorcery_age_incarnation"
    );

    public static final KeyMapping CYCLE_TRACKED_FRAGMENT = new KeyMapping(
            "key.sorcery_age_incarnation.cycle_tracked_fragment",
            InputConstants.KEY_N,
            "key.categories.sorcery_age_incarnation"
    );

    private IncarnationKeyMappings() {
    }

    /**
     * Each mapping must be registered here; a mapping missing from this list would not be listed
     * in the controls menu.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SHRINE_TRAVEL);
        event.register(SWITCH_VESSEL_TECHNIQUE);
        event.register(VISIT_INNATE_DOMAIN);
        event.register(CYCLE_TRACKED_FRAGMENT);
    }
}
