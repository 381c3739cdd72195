// Stand-in for Minecraft's OverlayTexture: the hurt/white flash overlay, here only its "none" value.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 0xA0000;
}
