/*
 * When entity layers are assembled, adds an IncarnateTakeoverMarkingsLayer to both built-in player
 * skin renderers, default and slim, so the markings appear whichever player model is in use.
 */
package radon.sorcery_age_incarnation.client.event;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.client.layer.IncarnateTakeoverMarkingsLayer;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IncarnationPlayerLayerEventHandler {
    private IncarnationPlayerLayerEventHandler() {
    }

    @SubscribeEvent
    public static void onAddPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // getSkin may return null for a skin type, so each renderer is checked before use. Each
        // layer gets its own renderer as its parent.
        PlayerRenderer defaultSkinRenderer = event.getSkin("default");
        if (defaultSkinRenderer != null) {
            defaultSkinRenderer.m_115326_(new IncarnateTakeoverMarkingsLayer(defaultSkinRenderer));
        }

        PlayerRenderer slimSkinRenderer = event.getSkin("slim");
        if (slimSkinRenderer != null) {
            slimSkinRenderer.m_115326_(new IncarnateTakeoverMarkingsLayer(slimSkinRenderer));
        }
    }
}
