// Stand-in for Minecraft's PlayerRenderer: draws a player as its model and then each of its layers.
package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class PlayerRenderer implements RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final PlayerModel<AbstractClientPlayer> model = new PlayerModel<>();
    private final List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = new ArrayList<>();

    @Override
    public PlayerModel<AbstractClientPlayer> getModel() {
        return model;
    }

    /** addLayer */
    public boolean m_115326_(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) {
        return layers.add(layer);
    }

    public void render(AbstractClientPlayer player, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Minecraft uses a cutout type and draws a player who is invisible but still seen at alpha
        // 0.15; here alpha is always 1.
        model.m_7695_(poseStack, buffer.getBuffer(net.minecraft.client.renderer.RenderType.m_110473_(player.getSkinTextureLocation())), packedLight, 0, 1.0F, 1.0F, 1.0F, 1.0F);
        for (RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer : layers) {
            // Limb swing and head angles are always zero here.
            layer.m_6494_(poseStack, buffer, packedLight, player, 0.0F, 0.0F, partialTicks, player.level().getGameTime() + partialTicks, 0.0F, 0.0F);
        }
    }
}
