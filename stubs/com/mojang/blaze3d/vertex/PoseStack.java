// Stand-in for Mojang's PoseStack: a stack of transforms for drawing (nothing is drawn here), kept as
// a stack of scale factors and offsets.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[] {1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F});
    }

    /** pushPose */
    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    /** popPose */
    public void m_85849_() {
        poses.pop();
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] *= x;
        pose[1] *= y;
        pose[2] *= z;
    }

    /** translate: later coordinates are offset, in the current scale. */
    public void m_252880_(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[3] += pose[0] * x;
        pose[4] += pose[1] * y;
        pose[5] += pose[2] * z;
    }

    /** translate */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }
}
