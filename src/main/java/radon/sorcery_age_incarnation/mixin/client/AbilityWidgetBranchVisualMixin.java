/*
 * Adds skill-tree styling to each ability widget, but only on tabs where
 * AbilityTabGuiScale.shouldScale agrees. Before the widget draws, it paints a tinted square, a
 * border and a corner marker behind the icon. After the widget draws, it darkens the icon when a
 * branch filter is active and the ability belongs to another branch. The status color comes from
 * the shadowed unlocked, unlockable and blocked flags, combined with the player's sorcerer data.
 * Both injections compute the same icon origin, so the tint and the overlay line up.
 */
package radon.sorcery_age_incarnation.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.widget.AbilityWidget;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeUiState;
import radon.sorcery_age_incarnation.progression.SkillTreeProgressionRules;

@Mixin(value = AbilityWidget.class, remap = false)
public abstract class AbilityWidgetBranchVisualMixin {
    @Shadow
    @Final
    private Ability ability;

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    @Final
    private AbilityTab tab;

    @Shadow
    @Final
    private int x;
    @Shadow
    @Final
    private int y;

    @Shadow
    private boolean unlocked;

    @Shadow
    private boolean unlockable;

    @Shadow
    private boolean blocked;

    @Inject(method = "draw", at = @At("HEAD"))
    private void sorceryAgeIncarnation$drawBranchTint(GuiGraphics graphics, int x, int y, CallbackInfo ci) {
        if (!AbilityTabGuiScale.shouldScale(this.tab)) {
            return;
        }
        // The +3 offset is shared with the filter overlay and keeps the tint square aligned with
        // the 26x26 icon area drawn below.
        int centeredX = x + this.x + 3;
        int centeredY = y + this.y;
        int accentFull = SkillTreeStyle.getAccentColor(this.ability);
        boolean insufficientPoints = false;
        boolean insufficientExperience = false;
        // Shortfalls are only worked out for locked abilities with a player present; otherwise
        // both flags stay false.
        if (!this.unlocked && this.minecraft.f_91074_ != null) {
            ISorcererData cap = this.minecraft.f_91074_
                    .getCapability(SorcererDataHandler.INSTANCE)
                    .resolve()
                    .orElse(null);
            if (cap != null) {
                // A blocked ability sets neither flag, so it keeps the blocked color. Points are
                // tested first, and experience is checked only when points suffice, so at most one
                // flag is ever true.
                if (!this.ability.isBlocked(this.minecraft.f_91074_) && cap.getPoints() < this.ability.getRealPointsCost(this.minecraft.f_91074_)) {
                    insufficientPoints = true;
                } else if (!this.ability.isBlocked(this.minecraft.f_91074_)
                        && !SkillTreeProgressionRules.hasRequiredExperienceForUnlock(this.ability, this.minecraft.f_91074_, cap)) {
                    insufficientExperience = true;
                }
            }
        }
        // The color priority is points shortfall, then experience shortfall, then blocked, then
        // the ability's own branch accent.
        int accent;
        if (insufficientPoints) {
            accent = 0xFFB347;
        } else if (insufficientExperience) {
            accent = 0x9F86FF;
        } else if (this.blocked) {
            accent = 0xE56A6A;
        } else {
            accent = accentFull;
        }

        // Worked values: unlocked gives fill 72 and border 220, unlockable gives 52 and 180,
        // blocked or short gives 54 and 210, and any other locked state gives 28 and 118.
        int fillAlpha = this.unlocked ? 72 : this.unlockable ? 52 : (this.blocked || insufficientPoints || insufficientExperience) ? 54 : 28;
        int borderAlpha = this.unlocked ? 220 : this.unlockable ? 180 : (this.blocked || insufficientPoints || insufficientExperience) ? 210 : 118;
        int fill = SkillTreeStyle.withAlpha(accent, fillAlpha);
        int border = SkillTreeStyle.withAlpha(accent, borderAlpha);

        // The fill spans -2 to +28, a 30x30 backdrop two pixels wider than the 26x26 icon on each
        // side. The four 1-pixel border strips below then trace its edge at -1 and +26.
        graphics.m_280509_(centeredX - 2, centeredY - 2, centeredX + 28, centeredY + 28, fill);
        graphics.m_280509_(centeredX - 1, centeredY - 1, centeredX + 27, centeredY, border);
        graphics.m_280509_(centeredX - 1, centeredY + 26, centeredX + 27, centeredY + 27, border);
        graphics.m_280509_(centeredX - 1, centeredY - 1, centeredX, centeredY + 27, border);
        graphics.m_280509_(centeredX + 26, centeredY - 1, centeredX + 27, centeredY + 27, border);

        if (!this.unlocked) {
            // Zero means no marker, which is the case for locked abilities that are neither
            // blocked nor short on points or experience.
            int markerColor = insufficientPoints ? 0xFFF7AF4D
                    : insufficientExperience ? 0xFFC8A6FF
                    : this.blocked ? 0xFFFF8F8F
                    : 0;
            if (markerColor != 0) {
                // The marker is a 3x3 dot near the top-right corner, and a dark 5x1 strip sits
                // just above it.
                graphics.m_280509_(centeredX + 22, centeredY + 2, centeredX + 25, centeredY + 5, markerColor);
                graphics.m_280509_(centeredX + 21, centeredY + 1, centeredX + 26, centeredY + 2, 0xB0111418);
            }
        }
    }

    @Inject(method = "draw", at = @At("TAIL"))
    private void sorceryAgeIncarnation$drawFilterOverlay(GuiGraphics graphics, int x, int y, CallbackInfo ci) {
        if (!AbilityTabGuiScale.shouldScale(this.tab)) {
            return;
        }
        SkillTreeStyle.Branch selected = SkillTreeUiState.getActiveBranchFilter();
        if (selected == null) {
            return;
        }
        SkillTreeStyle.Branch current = SkillTreeStyle.getBranch(this.ability);
        // Abilities in the selected branch, and all abilities when no filter is set, are left
        // undimmed.
        if (current == selected) {
            return;
        }

        int centeredX = x + this.x + 3;
        int centeredY = y + this.y;

        // Dims the 26x26 icon area, then draws a darker 1-pixel line along its bottom row.
        graphics.m_280509_(centeredX, centeredY, centeredX + 26, centeredY + 26, 0xB0000000);
        graphics.m_280509_(centeredX, centeredY + 25, centeredX + 26, centeredY + 26, 0xCC06080A);
    }
}
