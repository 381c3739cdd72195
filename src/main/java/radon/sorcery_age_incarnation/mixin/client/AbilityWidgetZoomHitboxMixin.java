/*
 * Replaces the hover test of ability widgets on scaled tabs that are ZoomableJujutsuTab instances,
 * so hovering follows the tab's zoom. The cursor is mapped into content space and checked against
 * a 26x26 box at the widget position. Setting the return value cancels the original check; on
 * other tabs it runs unchanged.
 */
package radon.sorcery_age_incarnation.mixin.client;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.widget.AbilityWidget;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.ZoomableJujutsuTab;

@Mixin(value = AbilityWidget.class, remap = false)
public abstract class AbilityWidgetZoomHitboxMixin {
    @Shadow
    @Final
    private AbilityTab tab;

    @Shadow
    @Final
    private int x;

    @Shadow
    @Final
    private int y;

    @Inject(method = "isMouseOver", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$adjustHitboxForZoom(int ax, int ay, int mouseX, int mouseY, CallbackInfoReturnable<Boolean> cir) {
        if (!AbilityTabGuiScale.shouldScale(this.tab)) {
            return;
        }
        // Convert mouse coordinates to the tab's content space before testing hover.
        // A widget is hovered only if the transformed cursor lies inside its icon hitbox.
        if (this.tab instanceof ZoomableJujutsuTab zoomable) {
            double mx = zoomable.sorceryAgeIncarnation$toContentX(mouseX);
            double my = zoomable.sorceryAgeIncarnation$toContentY(mouseY);

            int left = ax + this.x;
            int right = left + 26;
            int top = ay + this.y;
            int bottom = top + 26;

            // All four comparisons are inclusive, so a cursor exactly on right or bottom (+26)
            // still counts as over the widget.
            cir.setReturnValue(mx >= left && mx <= right && my >= top && my <= bottom);
        }
    }
}
