/*
 * Registers, on the client mod bus, the renderer for the mummy block entity type. The factory
 * ignores the renderer context and creates a new MummyBlockRenderer each time the block entity
 * renderers are built.
 */
package radon.sorcery_age_incarnation.client.event;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.client.render.block.MummyBlockRenderer;
import radon.sorcery_age_incarnation.registry.IncarnationBlockEntities;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IncarnationBlockRenderEventHandler {
    private IncarnationBlockRenderEventHandler() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // MummyBlockRenderer takes no constructor arguments, so nothing is taken from the context
        // passed to this lambda.
        event.registerBlockEntityRenderer(IncarnationBlockEntities.MUMMY_BLOCK_ENTITY.get(), context -> new MummyBlockRenderer());
    }
}
