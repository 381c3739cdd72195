/*
 * Adds a per-tab zoom level and, when AbilityTabGuiScale says the tab should scale, replaces the
 * tab's own drag scrolling and content drawing. Scroll-wheel input goes through changeZoom, which
 * steps the zoom and then re-clamps the shared scrollX/scrollY against the content bounds.
 * resetZoom returns the zoom to 1 and re-clamps in the same way. drawContents draws the tiled
 * background under the zoom alone, then draws the custom content under both the base scale (inner
 * scale over border scale) and the zoom. Both are pivoted on one fixed point inside the 234 by 113
 * content area, and toContentX/Y invert that combined scale to map mouse positions back into
 * content space.
 */
package radon.sorcery_age_incarnation.mixin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.ZoomableJujutsuTab;

@Mixin(value = JJKTab.class, remap = false)
public abstract class JJKTabZoomMixin implements ZoomableJujutsuTab {
    /**
     * Zoom stays between 0.55 and 1.75 and each scroll notch moves it by 0.08. From 1, nine
     * notches up give 1.72 and the tenth clamps to 1.75, while five notches down give 0.60 and the
     * sixth clamps to 0.55.
     */
    @Unique
    private static final float sorceryAgeIncarnation$MIN_ZOOM = 0.55F;

    @Unique
    private static final float sorceryAgeIncarnation$MAX_ZOOM = 1.75F;

    @Unique
    private static final float sorceryAgeIncarnation$ZOOM_STEP = 0.08F;

    /**
     * The pivot is half of 234 by 113, the centre of the content area, so scaling around it keeps
     * that centre fixed on screen.
     */
    @Unique
    private static final float sorceryAgeIncarnation$CONTENT_PIVOT_X = 117F;

    @Unique
    private static final float sorceryAgeIncarnation$CONTENT_PIVOT_Y = 56.5F;

    @Shadow protected double scrollX;
    @Shadow protected double scrollY;
    @Shadow protected int minX;
    @Shadow protected int minY;
    @Shadow protected int maxX;
    @Shadow protected int maxY;
    @Shadow private boolean centered;
    @Shadow @Final private ResourceLocation background;
    @Shadow @Final private boolean scrollable;
    @Shadow @Final protected JujutsuScreen screen;
    @Shadow protected abstract void drawCustom(GuiGraphics guiGraphics, int x, int y);

    /**
     * Each tab instance starts at 1, which means no zoom is applied when drawing.
     */
    @Unique
    private float sorceryAgeIncarnation$zoom = 1F;

    @Override
    public float sorceryAgeIncarnation$getZoom() {
        return this.sorceryAgeIncarnation$zoom;
    }

    @Override
    public boolean sorceryAgeIncarnation$changeZoom(double scrollDelta) {
        // Only the sign of the delta counts, so any upward scroll moves exactly one step. A zero
        // delta, or a tab that cannot scroll, reports no change.
        if (!this.scrollable || scrollDelta == 0F) {
            return false;
        }

        float previous = this.sorceryAgeIncarnation$zoom;
        this.sorceryAgeIncarnation$zoom = Mth.m_14036_(
                this.sorceryAgeIncarnation$zoom + (float) Math.signum(scrollDelta) * sorceryAgeIncarnation$ZOOM_STEP,
                sorceryAgeIncarnation$MIN_ZOOM,
                sorceryAgeIncarnation$MAX_ZOOM
        );

        // At either limit the clamped value equals the old one, so the method reports no change
        // and leaves the scroll untouched.
        if (previous == this.sorceryAgeIncarnation$zoom) {
            return false;
        }

        // The visible content area depends on the zoom, so the scroll limits move with it and must
        // be re-applied after every change.
        this.sorceryAgeIncarnation$clampScrollToBounds();
        return true;
    }

    @Override
    public boolean sorceryAgeIncarnation$resetZoom() {
        if (!this.scrollable) {
            return false;
        }

        if (this.sorceryAgeIncarnation$zoom == 1F) {
            return false;
        }

        this.sorceryAgeIncarnation$zoom = 1F;
        this.sorceryAgeIncarnation$clampScrollToBounds();
        return true;
    }

    @Override
    public double sorceryAgeIncarnation$toContentX(double mouseX) {
        float cx = sorceryAgeIncarnation$CONTENT_PIVOT_X;
        // Undoes the effective scale around the pivot. At effective scale 2, mouseX 177 maps to
        // (177 - 117) / 2 + 117 = 147, and the pivot maps to itself.
        return (mouseX - cx) / sorceryAgeIncarnation$getEffectiveScale() + cx;
    }

    @Override
    public double sorceryAgeIncarnation$toContentY(double mouseY) {
        float cy = sorceryAgeIncarnation$CONTENT_PIVOT_Y;
        return (mouseY - cy) / sorceryAgeIncarnation$getEffectiveScale() + cy;
    }

    @Inject(method = "scroll", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$scaleScrollDrag(double x, double y, CallbackInfo ci) {
        // Tabs that are not scaled fall through to the original scroll method.
        if (!AbilityTabGuiScale.shouldScale((JJKTab) (Object) this)) {
            return;
        }

        // A tab that cannot scroll ignores drags entirely.
        if (!this.scrollable) {
            ci.cancel();
            return;
        }

        // Allows 15 content units of slack beyond each edge of the content bounds.
        double border = 15;
        double worldWidth = sorceryAgeIncarnation$getVisibleWorldWidth();
        double worldHeight = sorceryAgeIncarnation$getVisibleWorldHeight();
        // Drag deltas arrive in screen units, so dividing by the scale keeps the content under the
        // cursor; at scale 2, a 10-pixel drag moves the scroll by 5.
        double scaledX = x / sorceryAgeIncarnation$getEffectiveScale();
        double scaledY = y / sorceryAgeIncarnation$getEffectiveScale();
        // Zoom is around the pivot, so the visible area starts at the pivot less half its size,
        // which is 0 only at scale 1.
        double viewX = sorceryAgeIncarnation$CONTENT_PIVOT_X - worldWidth / 2D;
        double viewY = sorceryAgeIncarnation$CONTENT_PIVOT_Y - worldHeight / 2D;

        // An axis is only scrolled when the content is wider than the visible area less both
        // borders; otherwise the drag leaves it alone. At scale 1 with minX 0 and maxX 400, the
        // limits are viewX 0 minus (400 - 234 + 15) = -181 and 0 - 0 + 15 = 15.
        if (this.maxX - this.minX > worldWidth - border * 2D) {
            this.scrollX = Mth.m_14008_(this.scrollX + scaledX, viewX - (this.maxX - worldWidth + border), viewX - this.minX + border);
        }

        if (this.maxY - this.minY > worldHeight - border * 2D) {
            this.scrollY = Mth.m_14008_(this.scrollY + scaledY, viewY - (this.maxY - worldHeight + border), viewY - this.minY + border);
        }

        // Always cancels here, so the original scroll never runs for a scaled tab.
        ci.cancel();
    }

    @Inject(method = "drawContents", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$drawScaledContents(GuiGraphics guiGraphics, int originX, int originY, CallbackInfo ci) {
        if (!AbilityTabGuiScale.shouldScale((JJKTab) (Object) this)) {
            return;
        }

        // On the first scaled draw, the midpoint of the content bounds is placed on the pivot
        // horizontally and at 56 vertically.
        if (!this.centered) {
            this.scrollX = sorceryAgeIncarnation$CONTENT_PIVOT_X - (this.maxX + this.minX) / 2D;
            this.scrollY = 56 - (this.maxY + this.minY) / 2D;
            this.centered = true;
        }

        // The clip rectangle starts as the 234 by 113 content area at the tab origin.
        int left = originX;
        int top = originY;
        int right = originX + 234;
        int bottom = originY + 113;

        if (AbilityTabGuiScale.shouldScale((JJKTab) (Object) this)) {
            float borderScale = AbilityTabGuiScale.getBorderScale(this.screen.f_96543_, this.screen.f_96544_);
            // The screen mixin scales the whole screen around its centre, so the clip rectangle is
            // mapped the same way. Floor on left/top and ceil on right/bottom keeps it from
            // shrinking: with width 400 and scale 1.2, left 83 becomes 200 + (83 - 200) * 1.2 =
            // 59.6, floored to 59.
            if (borderScale != 1F) {
                // Scale the scissor rectangle around the screen center to match the scaled border
                double centerX = this.screen.f_96543_ / 2D;
                double centerY = this.screen.f_96544_ / 2D;
                left = Mth.m_14107_(centerX + (left - centerX) * borderScale);
                top = Mth.m_14107_(centerY + (top - centerY) * borderScale);
                right = Mth.m_14165_(centerX + (right - centerX) * borderScale);
                bottom = Mth.m_14165_(centerY + (bottom - centerY) * borderScale);
            }
        }

        // Clips to that rectangle, then pushes a pose translated to the origin so all later
        // drawing uses content-local coordinates.
        guiGraphics.m_280588_(left, top, right, bottom);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(originX, originY, 0F);

        // The background gets its own nested push/pop so only the zoom applies to the tiles.
        // Popping it leaves the outer pose with just the origin translation.
        if (this.sorceryAgeIncarnation$zoom != 1F) {
            float cx = sorceryAgeIncarnation$CONTENT_PIVOT_X;
            float cy = sorceryAgeIncarnation$CONTENT_PIVOT_Y;
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(cx, cy, 0F);
            guiGraphics.m_280168_().m_85841_(this.sorceryAgeIncarnation$zoom, this.sorceryAgeIncarnation$zoom, 1F);
            guiGraphics.m_280168_().m_252880_(-cx, -cy, 0F);
            sorceryAgeIncarnation$drawBackgroundTiles(guiGraphics, this.sorceryAgeIncarnation$zoom);
            guiGraphics.m_280168_().m_85849_();
        } else {
            sorceryAgeIncarnation$drawBackgroundTiles(guiGraphics, 1F);
        }

        // The content then gets the base scale and the zoom, both pivoted on the same point. Their
        // product is the effective scale used by toContentX/Y and by the drag and clamp math.
        float baseScale = sorceryAgeIncarnation$getBaseScale();

        if (baseScale != 1F) {
            float cx = sorceryAgeIncarnation$CONTENT_PIVOT_X;
            float cy = sorceryAgeIncarnation$CONTENT_PIVOT_Y;
            guiGraphics.m_280168_().m_252880_(cx, cy, 0F);
            guiGraphics.m_280168_().m_85841_(baseScale, baseScale, 1F);
            guiGraphics.m_280168_().m_252880_(-cx, -cy, 0F);
        }

        if (this.sorceryAgeIncarnation$zoom != 1F) {
            float cx = sorceryAgeIncarnation$CONTENT_PIVOT_X;
            float cy = sorceryAgeIncarnation$CONTENT_PIVOT_Y;
            guiGraphics.m_280168_().m_252880_(cx, cy, 0F);
            guiGraphics.m_280168_().m_85841_(this.sorceryAgeIncarnation$zoom, this.sorceryAgeIncarnation$zoom, 1F);
            guiGraphics.m_280168_().m_252880_(-cx, -cy, 0F);
        }

        // Scroll is floored to whole pixels before being handed to drawCustom.
        this.drawCustom(guiGraphics, Mth.m_14107_(this.scrollX), Mth.m_14107_(this.scrollY));
        // Pops the pose pushed before clipping and ends the clip, then cancels so the original
        // drawing does not run as well.
        guiGraphics.m_280168_().m_85849_();
        guiGraphics.m_280618_();
        ci.cancel();
    }

    @Unique
    private double sorceryAgeIncarnation$getVisibleWorldWidth() {
        // Content units visible across the area: at effective scale 1.3, 234 / 1.3 = 180.
        return 234F / sorceryAgeIncarnation$getEffectiveScale();
    }

    @Unique
    private double sorceryAgeIncarnation$getVisibleWorldHeight() {
        return 113F / sorceryAgeIncarnation$getEffectiveScale();
    }

    @Unique
    private void sorceryAgeIncarnation$drawBackgroundTiles(GuiGraphics guiGraphics, float zoom) {
        int scrollOffsetX = Mth.m_14107_(this.scrollX);
        int scrollOffsetY = Mth.m_14107_(this.scrollY);
        // Offsets wrap every 16 so the tile pattern moves with the scroll. Java's % keeps the
        // sign, so a negative scroll gives offsets from -15 to 0.
        int tileOffsetX = scrollOffsetX % 16;
        int tileOffsetY = scrollOffsetY % 16;
        // Area of the content visible at this zoom, so tiles cover it when zoomed out
        double visibleMinX = sorceryAgeIncarnation$CONTENT_PIVOT_X - sorceryAgeIncarnation$CONTENT_PIVOT_X / zoom;
        double visibleMaxX = sorceryAgeIncarnation$CONTENT_PIVOT_X + sorceryAgeIncarnation$CONTENT_PIVOT_X / zoom;
        double visibleMinY = sorceryAgeIncarnation$CONTENT_PIVOT_Y - sorceryAgeIncarnation$CONTENT_PIVOT_Y / zoom;
        double visibleMaxY = sorceryAgeIncarnation$CONTENT_PIVOT_Y + sorceryAgeIncarnation$CONTENT_PIVOT_Y / zoom;
        // Two extra columns and rows on each side give a margin. At zoom 1 with offset 0, the
        // first column is floor(0 / 16) - 2 = -2 and the last is ceil(234 / 16) + 2 = 17.
        int firstColumn = Mth.m_14143_((float) ((visibleMinX - tileOffsetX) / 16D)) - 2;
        int lastColumn = Mth.m_14167_((float) ((visibleMaxX - tileOffsetX) / 16D)) + 2;
        int firstRow = Mth.m_14143_((float) ((visibleMinY - tileOffsetY) / 16D)) - 2;
        int lastRow = Mth.m_14167_((float) ((visibleMaxY - tileOffsetY) / 16D)) + 2;

        for (int column = firstColumn; column <= lastColumn; ++column) {
            for (int row = firstRow; row <= lastRow; ++row) {
                guiGraphics.m_280163_(this.background, tileOffsetX + 16 * column, tileOffsetY + 16 * row, 0F, 0F, 16, 16, 16, 16);
            }
        }
    }

    @Unique
    private float sorceryAgeIncarnation$getBaseScale() {
        // An unscaled tab has a base scale of 1. A border scale of 0 also falls back to 1 instead
        // of dividing by zero.
        if (!AbilityTabGuiScale.shouldScale((JJKTab) (Object) this)) {
            return 1F;
        }

        float borderScale = AbilityTabGuiScale.getBorderScale(this.screen.f_96543_, this.screen.f_96544_);
        float innerScale = AbilityTabGuiScale.getInnerScale(this.screen.f_96543_, this.screen.f_96544_);
        return borderScale == 0F ? 1F : innerScale / borderScale;
    }

    @Unique
    private float sorceryAgeIncarnation$getEffectiveScale() {
        // For example, zoom 1.24 with base 0.8 gives 0.992.
        return this.sorceryAgeIncarnation$zoom * sorceryAgeIncarnation$getBaseScale();
    }

    @Unique
    private void sorceryAgeIncarnation$clampScrollToBounds() {
        // These extremes mean the content bounds were never set, so there is nothing to clamp
        // against.
        if (this.minX == Integer.MAX_VALUE || this.maxX == Integer.MIN_VALUE
                || this.minY == Integer.MAX_VALUE || this.maxY == Integer.MIN_VALUE) {
            return;
        }

        double border = 15D;
        double worldWidth = sorceryAgeIncarnation$getVisibleWorldWidth();
        double worldHeight = sorceryAgeIncarnation$getVisibleWorldHeight();
        // The visible area starts at the pivot less half its size, as in the drag clamp.
        double viewX = sorceryAgeIncarnation$CONTENT_PIVOT_X - worldWidth / 2D;
        double viewY = sorceryAgeIncarnation$CONTENT_PIVOT_Y - worldHeight / 2D;

        // Unlike the drag clamp, an axis whose content fits is recentred instead of left where it
        // was.
        if (this.maxX - this.minX > worldWidth - border * 2D) {
            this.scrollX = Mth.m_14008_(this.scrollX, viewX - (this.maxX - worldWidth + border), viewX - this.minX + border);
        } else {
            this.scrollX = sorceryAgeIncarnation$CONTENT_PIVOT_X - (this.maxX + this.minX) / 2D;
        }

        if (this.maxY - this.minY > worldHeight - border * 2D) {
            this.scrollY = Mth.m_14008_(this.scrollY, viewY - (this.maxY - worldHeight + border), viewY - this.minY + border);
        } else {
            this.scrollY = 56 - (this.maxY + this.minY) / 2D;
        }
    }
}
