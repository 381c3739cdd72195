/*
 * Player render layer that draws the markings texture using the layer's model, tinted white with
 * an alpha that TakeoverMarkingState.getAlpha returns for the player's m_20148_ value and the
 * frame's partial ticks. It returns early when m_20145_ is true or when the alpha is at most 0.01.
 */
package radon.sorcery_age_incarnation.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import radon.sorcery_age_incarnation.client.TakeoverMarkingState;

public class IncarnateTakeoverMarkingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation SUKUNA_MARKINGS =
            new ResourceLocation("jujutsu_kaisen", "textures/overlay/sukuna_markings.png");

    public IncarnateTakeoverMarkingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.m_20145_()) return;
        float alpha = TakeoverMarkingState.getAlpha(player.m_20148_(), partialTicks);
        // Skipping a near-zero alpha avoids requesting a buffer and submitting the whole model for
        // an overlay that would not show.
        if (alpha <= 0.01F) return;

        VertexConsumer vertex = buffer.m_6299_(RenderType.m_110473_(SUKUNA_MARKINGS));
        // A white tint leaves the texture's own colors untouched, so alpha is the only value that
        // changes from frame to frame.
        this.m_117386_().m_7695_(poseStack, vertex, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, alpha);
    }
}
