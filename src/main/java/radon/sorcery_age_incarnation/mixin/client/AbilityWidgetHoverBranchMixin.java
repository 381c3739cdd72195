/*
 * Adds extra layers to an ability widget's hover tooltip on scaled tabs, after the original
 * tooltip has drawn. It always draws a colored tag carrying the ability's branch label just above
 * the tooltip. When SkillTreeUiState shows the requirement panel, it also reads the player's
 * sorcerer data and lists four checks: points, experience, parent, and other requirements. The
 * panel and tag positions follow the same left/right flip used to place the tooltip. If the panel
 * would run too low, it moves above the tooltip and pulls the tag above itself.
 */
package radon.sorcery_age_incarnation.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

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
public abstract class AbilityWidgetHoverBranchMixin {
    @Shadow
    @Final
    private AbilityTab tab;

    @Shadow
    @Final
    private Ability ability;

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    @Final
    private int width;

    @Shadow
    @Final
    private List<FormattedCharSequence> description;

    @Shadow
    @Final
    private int x;
    @Shadow
    @Final
    private int y;

    @Inject(method = "drawHover", at = @At("TAIL"))
    private void sorceryAgeIncarnation$drawBranchTag(GuiGraphics context, int x, int y, float fade, int width, int height, CallbackInfo ci) {
        if (!AbilityTabGuiScale.shouldScale(this.tab)) {
            return;
        }
        String label = SkillTreeStyle.getBranchLabel(this.ability);
        int accent = SkillTreeStyle.getAccentColor(this.ability);
        boolean alignRight = width + x + this.x + this.width + 26 >= this.tab.getScreen().f_96543_;
        int tooltipX = alignRight ? x + this.x - this.width + 32 : x + this.x;
        int tooltipY = y + this.y;

        // Width is the value returned for the label plus 14, giving 7 pixels of padding on each
        // side to match the text offset at tagX + 7.
        int tagWidth = this.minecraft.f_91062_.m_92895_(label) + 14;
        int tagHeight = 10;
        // Right-aligns the tag inside the tooltip with a 4-pixel margin, clamped to at least 3.
        // For example, width 120 and tag 40 give an offset of 76, while a 130-wide tag gives
        // max(3, -14) = 3.
        int tagX = tooltipX + Math.max(3, this.width - tagWidth - 4);
        int tagY = tooltipY - 11;

        if (SkillTreeUiState.isRequirementPanelVisible() && this.minecraft.f_91074_ != null) {
            ISorcererData cap = this.minecraft.f_91074_
                    .getCapability(SorcererDataHandler.INSTANCE)
                    .resolve()
                    .orElse(null);

            if (cap != null) {
                // A negative cost is shown as 0, so pointsOk is then always true.
                int requiredPoints = Math.max(0, this.ability.getRealPointsCost(this.minecraft.f_91074_));
                int currentPoints = cap.getPoints();
                boolean pointsOk = currentPoints >= requiredPoints;

                // Both experience values are rounded before comparing, so the shown numbers are
                // exactly the ones tested.
                int requiredExp = Math.round(SkillTreeProgressionRules.getRequiredExperienceForUnlock(this.ability, this.minecraft.f_91074_));
                int currentExp = Math.round(cap.getExperience());
                boolean expOk = currentExp >= requiredExp;

                Ability parent = this.ability.getParent(this.minecraft.f_91074_);
                boolean hasParent = parent != null;
                // An ability with no parent counts as satisfied and is labelled None.
                boolean parentOk = !hasParent || parent.isUnlocked(this.minecraft.f_91074_);

                java.util.List<Ability> missingRequirements = new java.util.ArrayList<>();
                for (Ability required : this.ability.getRequirements()) {
                    if (!required.isUnlocked(this.minecraft.f_91074_)) {
                        missingRequirements.add(required);
                    }
                }

                int totalRequirements = this.ability.getRequirements().size();
                int unlockedRequirements = totalRequirements - missingRequirements.size();

                // Long names are cut to 20 characters plus "...", and the missing label below to
                // 17, keeping each row inside the panel width.
                String parentLabel = hasParent ? parent.getName().getString() : "None";
                if (parentLabel.length() > 20) {
                    parentLabel = parentLabel.substring(0, 20) + "...";
                }
                // Only the first missing requirement is named; the count on the Req row gives the
                // rest.
                String missingLabel = missingRequirements.isEmpty() ? "None" : missingRequirements.get(0).getName().getString();
                if (missingLabel.length() > 17) {
                    missingLabel = missingLabel.substring(0, 17) + "...";
                }

                // Estimates the original tooltip height as 32 plus 9 per description line, so 3
                // lines give 59 and the panel starts 2 pixels below that.
                int mainTooltipHeight = 32 + (this.description.size() * 9);
                int panelWidth = Math.max(112, this.width - 8);
                // 36 pixels hold four text rows placed 8 pixels apart, starting 4 pixels from the
                // top.
                int panelHeight = 36;
                int panelX = tooltipX + 4;
                int panelY = tooltipY + mainTooltipHeight + 2;
                boolean placeAbove = false;

                // Example: with tooltipY 40 and 3 description lines, panelY is 101 and its bottom
                // is 137, which is past 113, so the panel moves to 40 - 36 - 2 = 2.
                if (panelY + panelHeight > 113) {
                    panelY = tooltipY - panelHeight - 2;
                    placeAbove = true;
                }

                context.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xC8101115);
                context.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, 0xA83C4552);
                context.m_280509_(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, 0xA8090A0D);

                int okGreen = 0xFF8CF0AE;
                int badRed = 0xFFFFC084;

                int pointsColor = pointsOk ? okGreen : badRed;
                // The experience shortfall color matches the experience marker in
                // AbilityWidgetBranchVisualMixin.
                int expColor = expOk ? okGreen : 0xFFC8A6FF;
                int parentColor = parentOk ? 0xFF9DE9BE : 0xFFFF9B9B;
                int missingColor = missingRequirements.isEmpty() ? 0xFF9DE9BE : 0xFFFFD089;

                context.m_280614_(this.minecraft.f_91062_, Component.m_237113_("Points " + currentPoints + "/" + requiredPoints), panelX + 4, panelY + 4, pointsColor, false);
                context.m_280614_(this.minecraft.f_91062_, Component.m_237113_("Exp " + currentExp + "/" + requiredExp), panelX + 4, panelY + 12, expColor, false);
                context.m_280614_(this.minecraft.f_91062_, Component.m_237113_("Parent " + (parentOk ? "OK" : "LOCK") + ": " + parentLabel), panelX + 4, panelY + 20, parentColor, false);
                context.m_280614_(this.minecraft.f_91062_, Component.m_237113_("Req " + unlockedRequirements + "/" + totalRequirements + " | Missing " + missingLabel), panelX + 4, panelY + 28, missingColor, false);

                if (placeAbove) {
                    // Keeps the tag directly above the relocated panel instead of letting it
                    // overlap the panel.
                    tagY = panelY - 11;
                }
            }
        }

        context.m_280509_(tagX, tagY, tagX + tagWidth, tagY + tagHeight, SkillTreeStyle.withAlpha(accent, 210));
        context.m_280509_(tagX, tagY + tagHeight - 1, tagX + tagWidth, tagY + tagHeight, 0xC0101115);

        // The text color is derived from the accent through SkillTreeStyle so the label stays
        // readable on the tag background.
        context.m_280614_(this.minecraft.f_91062_, Component.m_237113_(label), tagX + 7, tagY + 2, SkillTreeStyle.getTextColorForBackground(accent), false);
    }
}
