/*
 * When the selected tab qualifies for scaling, wraps the screen's render call in a pose scaled by
 * the border scale around the screen centre. It also feeds tab hit tests and tooltips mouse
 * coordinates mapped back into unscaled space, so they line up with what is drawn. The HEAD inject
 * pushes the pose and records that it did in scaledRender, and the TAIL inject pops only when that
 * flag is set. This keeps push and pop paired even if shouldScale would answer differently by the
 * end of render. Each ModifyArg rewrites one mouse argument through toUnscaledForBorder.
 */
package radon.sorcery_age_incarnation.mixin.client;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;

@Mixin(value = JujutsuScreen.class, remap = false)
public abstract class JujutsuScreenAbilityScaleMixin {
    @Shadow private JJKTab selectedTab;

    /**
     * Set only between the HEAD and TAIL injects of one render call.
     */
    @Unique
    private boolean sorceryAgeIncarnation$scaledRender;

    @Inject(method = "m_88315_", at = @At("HEAD"))
    private void sorceryAgeIncarnation$applyAbilityTabScale(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        this.sorceryAgeIncarnation$scaledRender = AbilityTabGuiScale.shouldScale(this.selectedTab);

        if (!this.sorceryAgeIncarnation$scaledRender) {
            return;
        }

        float scale = AbilityTabGuiScale.getBorderScale(this.sorceryAgeIncarnation$getScreenWidth(), this.sorceryAgeIncarnation$getScreenHeight());
        double centerX = this.sorceryAgeIncarnation$getScreenWidth() / 2D;
        double centerY = this.sorceryAgeIncarnation$getScreenHeight() / 2D;

        graphics.m_280168_().m_85836_();
        // Translate to the centre, scale, then translate back, so the centre stays fixed. With
        // width 400 and scale 1.2, x 100 is drawn at 200 + (100 - 200) * 1.2 = 80.
        graphics.m_280168_().m_85837_(centerX, centerY, 0D);
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        graphics.m_280168_().m_85837_(-centerX, -centerY, 0D);
    }

    @Inject(method = "m_88315_", at = @At("TAIL"))
    private void sorceryAgeIncarnation$clearAbilityTabScale(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!this.sorceryAgeIncarnation$scaledRender) {
            return;
        }

        graphics.m_280168_().m_85849_();
        // Cleared so a later render that does not scale never pops an unpaired pose.
        this.sorceryAgeIncarnation$scaledRender = false;
    }

    /**
     * Indices 2 and 3 are the double mouse x and y arguments of isMouseOver(int, int, double,
     * double).
     */
    @ModifyArg(
            method = "m_6375_",
            at = @At(
                    value = "INVOKE",
                    target = "Lradon/jujutsu_kaisen/client/gui/screen/tab/JJKTab;isMouseOver(IIDD)Z"
            ),
            index = 2
    )
    private double sorceryAgeIncarnation$scaleTabHitMouseX(double mouseX) {
        return this.sorceryAgeIncarnation$toUnscaledForBorder(mouseX, true);
    }

    @ModifyArg(
            method = "m_6375_",
            at = @At(
                    value = "INVOKE",
                    target = "Lradon/jujutsu_kaisen/client/gui/screen/tab/JJKTab;isMouseOver(IIDD)Z"
            ),
            index = 3
    )
    private double sorceryAgeIncarnation$scaleTabHitMouseY(double mouseY) {
        return this.sorceryAgeIncarnation$toUnscaledForBorder(mouseY, false);
    }

    @ModifyArg(
            method = "renderTooltips",
            at = @At(
                    value = "INVOKE",
                    target = "Lradon/jujutsu_kaisen/client/gui/screen/tab/JJKTab;isMouseOver(IIDD)Z"
            ),
            index = 2
    )
    private double sorceryAgeIncarnation$scaleTabTooltipMouseX(double mouseX) {
        return this.sorceryAgeIncarnation$toUnscaledForBorder(mouseX, true);
    }

    @ModifyArg(
            method = "renderTooltips",
            at = @At(
                    value = "INVOKE",
                    target = "Lradon/jujutsu_kaisen/client/gui/screen/tab/JJKTab;isMouseOver(IIDD)Z"
            ),
            index = 3
    )
    private double sorceryAgeIncarnation$scaleTabTooltipMouseY(double mouseY) {
        return this.sorceryAgeIncarnation$toUnscaledForBorder(mouseY, false);
    }

    /**
     * Indices 1 and 2 are the int mouse arguments that follow GuiGraphics. The unscaled value is
     * rounded back to an int.
     */
    @ModifyArg(
            method = "renderTooltips",
            at = @At(
                    value = "INVOKE",
                    target = "Lradon/jujutsu_kaisen/client/gui/screen/tab/JJKTab;drawTooltips(Lnet/minecraft/client/gui/GuiGraphics;IIII)V"
            ),
            index = 1
    )
    private int sorceryAgeIncarnation$scaleSelectedTabTooltipMouseX(int mouseX) {
        return (int) Math.round(this.sorceryAgeIncarnation$toUnscaledForBorder(mouseX, true));
    }

    @ModifyArg(
            method = "renderTooltips",
            at = @At(
                    value = "INVOKE",
                    target = "Lradon/jujutsu_kaisen/client/gui/screen/tab/JJKTab;drawTooltips(Lnet/minecraft/client/gui/GuiGraphics;IIII)V"
            ),
            index = 2
    )
    private int sorceryAgeIncarnation$scaleSelectedTabTooltipMouseY(int mouseY) {
        return (int) Math.round(this.sorceryAgeIncarnation$toUnscaledForBorder(mouseY, false));
    }

    @Unique
    private double sorceryAgeIncarnation$toUnscaledForBorder(double value, boolean horizontal) {
        // Checks the selected tab each time instead of using scaledRender, since clicks are
        // handled outside render, where the flag is false.
        if (!AbilityTabGuiScale.shouldScale(this.selectedTab)) {
            return value;
        }

        return horizontal
                ? AbilityTabGuiScale.toUnscaledBorderX(value, this.sorceryAgeIncarnation$getScreenWidth(), this.sorceryAgeIncarnation$getScreenHeight())
                : AbilityTabGuiScale.toUnscaledBorderY(value, this.sorceryAgeIncarnation$getScreenWidth(), this.sorceryAgeIncarnation$getScreenHeight());
    }

    @Unique
    private int sorceryAgeIncarnation$getScreenWidth() {
        return ((JujutsuScreen) (Object) this).f_96543_;
    }

    @Unique
    private int sorceryAgeIncarnation$getScreenHeight() {
        return ((JujutsuScreen) (Object) this).f_96544_;
    }
}
