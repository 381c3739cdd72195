// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer for each render type asked for.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** getBuffer */
    default VertexConsumer m_6299_(RenderType type) {
        return getBuffer(type);
    }
}
