// Stand-in for Minecraft's PlayerModel: a player's model; drawing it to a buffer draws nothing here,
// but the model keeps the alpha it was last drawn with, so a run can read how visible a layer was.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    private float lastAlpha;

    /** renderToBuffer */
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        lastAlpha = alpha;
    }

    public float getLastAlpha() {
        return lastAlpha;
    }
}
