/*
 * At client setup, reaches into the JJK DomainRenderDispatcher's private static renderers map by
 * reflection and adds static-texture renderers for eight JJK domain IDs that have none. The work
 * is handed to enqueueWork, which runs it on the main thread instead of the parallel setup thread.
 * Existing entries always win over these fallbacks. Any failure, including a renamed field, is
 * logged as a warning and does not stop startup.
 */
package radon.sorcery_age_incarnation.client.event;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import radon.jujutsu_kaisen.client.render.domain.DomainRenderDispatcher;
import radon.jujutsu_kaisen.client.render.domain.DomainRenderer;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.client.render.domain.StaticTextureDomainRenderer;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IncarnationDomainRendererCompatEventHandler {
    /**
     * These are fallback textures, and several IDs share one. For example, both shrine variants
     * and granite_domain use the malevolent shrine texture.
     */
    private static final ResourceLocation DEFAULT_DOMAIN_TEXTURE = new ResourceLocation("jujutsu_kaisen", "textures/domain/malevolent_shrine.png");
    private static final ResourceLocation NEW_BACKGROUND_TEXTURE = new ResourceLocation("jujutsu_kaisen", "textures/domain/newbackground.png");
    private static final ResourceLocation COFFIN_TEXTURE = new ResourceLocation("jujutsu_kaisen", "textures/domain/coffin_of_the_iron_mountain.png");
    private static final ResourceLocation AUTHENTIC_MUTUAL_LOVE_TEXTURE = new ResourceLocation("jujutsu_kaisen", "textures/domain/authentic_mutual_love.png");

    private IncarnationDomainRendererCompatEventHandler() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(IncarnationDomainRendererCompatEventHandler::registerAdditionalDomainRenderers);
    }

    @SuppressWarnings("unchecked")
    private static void registerAdditionalDomainRenderers() {
        try {
            Field field = DomainRenderDispatcher.class.getDeclaredField("renderers");
            field.setAccessible(true);
            // Passing null as the receiver reads the static field. The dispatcher's own map is
            // changed in place, so the dispatcher sees the additions without any further
            // registration.
            Map<ResourceLocation, DomainRenderer> renderers = (Map<ResourceLocation, DomainRenderer>) field.get(null);

            // Keep existing entries untouched and only backfill missing IDs.
            putIfAbsent(renderers, "authentic_mutual_love", new StaticTextureDomainRenderer(AUTHENTIC_MUTUAL_LOVE_TEXTURE));
            putIfAbsent(renderers, "coffin_of_the_iron_mountain", new StaticTextureDomainRenderer(COFFIN_TEXTURE));
            putIfAbsent(renderers, "malevolent_shrine", new StaticTextureDomainRenderer(DEFAULT_DOMAIN_TEXTURE));
            putIfAbsent(renderers, "open_malevolent_shrine", new StaticTextureDomainRenderer(DEFAULT_DOMAIN_TEXTURE));
            putIfAbsent(renderers, "horizon_of_the_captivating_skandha", new StaticTextureDomainRenderer(NEW_BACKGROUND_TEXTURE));
            putIfAbsent(renderers, "shining_sea_of_flowers", new StaticTextureDomainRenderer(NEW_BACKGROUND_TEXTURE));
            putIfAbsent(renderers, "chimera_shadow_garden", new StaticTextureDomainRenderer(NEW_BACKGROUND_TEXTURE));
            putIfAbsent(renderers, "granite_domain", new StaticTextureDomainRenderer(DEFAULT_DOMAIN_TEXTURE));

            // The logged count is the size of the whole map, including entries that already
            // existed, not the number added here.
            SorceryAgeIncarnation.LOGGER.info(
                    "Registered innate-domain renderer compatibility entries: {}",
                    renderers.size()
            );
        } catch (Throwable throwable) {
            // Throwable is caught, so reflection errors such as NoSuchFieldException, or
            // UnsupportedOperationException from an unmodifiable map, end in this warning.
            SorceryAgeIncarnation.LOGGER.warn("Failed to register innate-domain renderer compatibility", throwable);
        }
    }

    /**
     * Builds each ID in the jujutsu_kaisen namespace. putIfAbsent keeps any existing renderer and
     * drops the new one, so repeated calls leave the map unchanged.
     */
    private static void putIfAbsent(Map<ResourceLocation, DomainRenderer> renderers, String path, DomainRenderer renderer) {
        renderers.putIfAbsent(new ResourceLocation("jujutsu_kaisen", path), renderer);
    }
}
