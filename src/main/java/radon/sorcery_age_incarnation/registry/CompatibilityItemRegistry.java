/*
 * Registers bare placeholder items under two ids in the jujutsu_kaisen namespace during mod-bus
 * item registration, so lookups of those ids resolve to an item. Each id is added only when
 * nothing is registered under it yet, and a warning is logged each time a placeholder is created.
 */
package radon.sorcery_age_incarnation.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import radon.sorcery_age_incarnation.SorceryAgeIncarnation;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CompatibilityItemRegistry {
    private static final ResourceLocation LEGACY_INVERTED_BELL_ID = new ResourceLocation("jujutsu_kaisen", "inverted_bell_of_the_void");
    private static final ResourceLocation LEGACY_INKSTONE_OF_TENJIN_ID = new ResourceLocation("jujutsu_kaisen", "inkstone_of_tenjin");

    private CompatibilityItemRegistry() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // RegisterEvent fires once per registry, and every registry except items is ignored here.
        if (!ForgeRegistries.Keys.ITEMS.equals(event.getRegistryKey())) {
            return;
        }

        registerPlaceholderItem(event, LEGACY_INVERTED_BELL_ID);
        registerPlaceholderItem(event, LEGACY_INKSTONE_OF_TENJIN_ID);
    }

    private static void registerPlaceholderItem(RegisterEvent event, ResourceLocation id) {
        // Ids that are already present are skipped, so an existing item under the same id is not
        // shadowed and no duplicate registration is attempted.
        if (ForgeRegistries.ITEMS.containsKey(id)) {
            return;
        }

        event.register(ForgeRegistries.Keys.ITEMS, helper ->
                helper.register(id, new Item(new Item.Properties().m_41487_(1))));

        SorceryAgeIncarnation.LOGGER.warn(
                "Registered compatibility placeholder item '{}'. "
                        + "This prevents right-click crashes in legacy addon listeners.",
                id
        );
    }
}
