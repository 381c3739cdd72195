/*
 * Computes the zoom applied to the ability tab while the progression GUI is on, and turns scaled
 * screen positions back into unscaled ones by undoing a zoom about the screen center. The border
 * scale fits the 252 by 140 tab window into the screen minus fixed margins; the inner scale
 * follows it at a smaller, tightly clamped ratio.
 */
package radon.sorcery_age_incarnation.client.gui.screen.tab;

import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;

public final class AbilityTabGuiScale {
    private static final float MIN_BORDER_SCALE = 1.0F;
    private static final float MAX_BORDER_SCALE = 6.0F;
    private static final float MIN_INNER_SCALE = 1.0F;
    private static final float MAX_INNER_SCALE = 1.2F;
    private static final float INNER_RATIO = 0.22F;

    private static final int HORIZONTAL_MARGIN = 320;
    private static final int VERTICAL_MARGIN = 340;

    private AbilityTabGuiScale() {
    }

    public static boolean shouldScale(JJKTab tab) {
        return ClientIncarnationState.isProgressionGuiEnabled() && tab instanceof AbilityTab;
    }

    public static float getBorderScale(int screenWidth, int screenHeight) {
        // Clamping the targets to at least 1 keeps the ratios positive on screens narrower than
        // the margins.
        float targetWidth = Math.max(1.0F, screenWidth - HORIZONTAL_MARGIN);
        float targetHeight = Math.max(1.0F, screenHeight - VERTICAL_MARGIN);
        // 252 x 140 is the size of the tab window border
        float widthScale = targetWidth / 252.0F;
        float heightScale = targetHeight / 140.0F;
        // The tighter axis wins, then the result is clamped to 1..6. Example: 1000 by 700 gives
        // 680 / 252 ≈ 2.70 and 360 / 140 ≈ 2.57, so 2.57.
        return Math.max(MIN_BORDER_SCALE, Math.min(MAX_BORDER_SCALE, Math.min(widthScale, heightScale)));
    }

    public static float getInnerScale(int screenWidth, int screenHeight) {
        float borderScale = getBorderScale(screenWidth, screenHeight);
        // At the 0.22 ratio the inner scale stays at 1 until the border scale passes about 4.55,
        // and it tops out at 1.2 from about 5.45.
        float desiredInner = borderScale * INNER_RATIO;
        return Math.max(MIN_INNER_SCALE, Math.min(MAX_INNER_SCALE, desiredInner));
    }

    public static double toUnscaledX(double x, int screenWidth, int screenHeight, float scale) {
        double centerX = screenWidth / 2.0D;
        // Inverts a zoom about the horizontal center: with width 1000 and scale 2, x 700 maps to
        // (700 - 500) / 2 + 500 = 600. Scales from the getters here are never below 1.
        return (x - centerX) / scale + centerX;
    }

    public static double toUnscaledY(double y, int screenWidth, int screenHeight, float scale) {
        double centerY = screenHeight / 2.0D;
        return (y - centerY) / scale + centerY;
    }

    /**
     * Distances need no center offset, only division by the scale.
     */
    public static double toUnscaledDelta(double value, float scale) {
        return value / scale;
    }

    public static double toUnscaledBorderX(double x, int screenWidth, int screenHeight) {
        return toUnscaledX(x, screenWidth, screenHeight, getBorderScale(screenWidth, screenHeight));
    }

    public static double toUnscaledBorderY(double y, int screenWidth, int screenHeight) {
        return toUnscaledY(y, screenWidth, screenHeight, getBorderScale(screenWidth, screenHeight));
    }

    public static double toUnscaledInnerX(double x, int screenWidth, int screenHeight) {
        return toUnscaledX(x, screenWidth, screenHeight, getInnerScale(screenWidth, screenHeight));
    }

    public static double toUnscaledInnerY(double y, int screenWidth, int screenHeight) {
        return toUnscaledY(y, screenWidth, screenHeight, getInnerScale(screenWidth, screenHeight));
    }
}
