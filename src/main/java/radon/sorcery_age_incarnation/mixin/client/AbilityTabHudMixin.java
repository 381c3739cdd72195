/*
 * Draws a control panel in the lower right of an AbilityTab after drawContents, and rescales
 * tooltips when AbilityTabGuiScale's inner and border scales differ. The panel shows the zoom, the
 * active branch filter from SkillTreeUiState, the hover-details switch and three mastery meters.
 * Each meter is the average of ability efficiencies read from the local player's sorcerer
 * capability. Abilities are found by registry path through a static cache filled from
 * JJKAbilities. The two drawTooltips hooks share tooltipScaleApplied, so the TAIL hook closes only
 * what the HEAD hook opened.
 */
package radon.sorcery_age_incarnation.mixin.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeUiState;
import radon.sorcery_age_incarnation.client.gui.screen.tab.ZoomableJujutsuTab;
import radon.sorcery_age_incarnation.util.CapabilityCompat;

@Mixin(value = AbilityTab.class, remap = false)
public abstract class AbilityTabHudMixin {
    /**
     * The cache is static, so every tab shares it. Keys are registry paths without a namespace.
     */
    private static final Map<String, Ability> sorceryAgeIncarnation$abilityByPath = new HashMap<>();
    /**
     * This flag is true between a HEAD drawTooltips call that opened the compensation transform
     * and the TAIL call that closes it. Every path through the HEAD hook sets it.
     */
    @Unique private boolean sorceryAgeIncarnation$tooltipScaleApplied;

    @Inject(method = "drawContents", at = @At("TAIL"))
    private void sorceryAgeIncarnation$drawSkillTreeHud(GuiGraphics graphics, int x, int y, CallbackInfo ci) {
        AbilityTab tab = (AbilityTab) (Object) this;
        if (!AbilityTabGuiScale.shouldScale(tab)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        // Tabs that are not a ZoomableJujutsuTab report 100 percent; a zoom of 1.25 shows as 125.
        float zoom = this instanceof ZoomableJujutsuTab zoomableTab ? zoomableTab.sorceryAgeIncarnation$getZoom() : 1.0F;
        int zoomPercent = Math.round(zoom * 100.0F);
        ISorcererData cap = minecraft.f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return;
        }

        JujutsuScreen screen = tab.getScreen();
        float borderScale = AbilityTabGuiScale.getBorderScale(screen.f_96543_, screen.f_96544_);
        float innerScale = AbilityTabGuiScale.getInnerScale(screen.f_96543_, screen.f_96544_);
        // This is innerScale divided by borderScale, with 1 used when borderScale is 0 so nothing
        // is divided by zero. For example, 1.5 over 1.2 gives 1.25.
        float compensationScale = borderScale == 0.0F ? 1.0F : innerScale / borderScale;

        // The same flag decides whether the transform is opened here and whether m_85849_ runs at
        // the end, so the two stay paired. All the early returns above come before anything is
        // opened.
        boolean applyCompensation = Math.abs(compensationScale - 1.0F) > 0.0001F;
        if (applyCompensation) {
            double centerX = screen.f_96543_ / 2.0;
            double centerY = screen.f_96544_ / 2.0;
            // The compensationScale call sits between one taking the screen center and one taking
            // its negation, so the screen center stays in place.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(centerX, centerY, 0.0);
            graphics.m_280168_().m_85841_(compensationScale, compensationScale, 1.0F);
            graphics.m_280168_().m_85837_(-centerX, -centerY, 0.0);
        }

        int panelWidth = 146;
        int panelHeight = 108;

        double centerX = screen.f_96543_ / 2.0;
        double centerY = screen.f_96544_ / 2.0;
        // This is the tab's inner area, 234 by 113 starting at x and y, mapped through borderScale
        // about the screen center. With screen width 400, x 83 and borderScale 1, insideLeft is 83
        // and insideRight is 317.
        int insideLeft = Mth.m_14107_(centerX + (x - centerX) * borderScale);
        int insideTop = Mth.m_14107_(centerY + (y - centerY) * borderScale);
        int insideRight = Mth.m_14165_(centerX + (x + 234 - centerX) * borderScale);
        int insideBottom = Mth.m_14165_(centerY + (y + 113 - centerY) * borderScale);

        // Anchor the panel to the bottom-right corner of the scaled inner area.
        int panelX = insideRight - panelWidth - 6;
        // The panel keeps a 6-pixel margin: insideRight 317 gives panelX 165. The next two lines
        // then hold it between insideLeft + 4 and insideRight − 150.
        int panelY = insideBottom - panelHeight - 6;
        panelX = Mth.m_14045_(panelX, insideLeft + 4, insideRight - panelWidth - 4);
        panelY = Mth.m_14045_(panelY, insideTop + 4, insideBottom - panelHeight - 4);

        // The first call draws the background and the second a header strip up to panelY + 16. The
        // last four draw one-pixel lines along each edge.
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xc015181d);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 16, 0x80323a44);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, 0xff4d5562);
        graphics.m_280509_(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, 0xff4d5562);
        graphics.m_280509_(panelX, panelY, panelX + 1, panelY + panelHeight, 0xff4d5562);
        graphics.m_280509_(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, 0xff4d5562);

        // Text rows sit at offsets 5, 18, 26 and 34, the meters at 44, 60 and 76, and the legend
        // at 96 to 102, all within the 108-pixel panel height.
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("Skill Tree Control"), panelX + 6, panelY + 5, 0xfff0f5ff, false);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("Zoom " + zoomPercent + "%  |  Scroll / Drag / MMB"), panelX + 6, panelY + 18, 0xffd3dcef, false);
        SkillTreeStyle.Branch activeFilter = SkillTreeUiState.getActiveBranchFilter();
        String filterLabel = activeFilter == null ? "All" : activeFilter.label();
        boolean detailsVisible = SkillTreeUiState.isRequirementPanelVisible();
        // With no filter, this line uses the zoom line's color; otherwise it uses the filter
        // branch's color at alpha 255.
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("Filter " + filterLabel + " (1-5, 0 reset)"), panelX + 6, panelY + 26, activeFilter == null ? 0xffd3dcef : SkillTreeStyle.withAlpha(activeFilter.color(), 255), false);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("Hover details " + (detailsVisible ? "ON" : "OFF") + " (H)"), panelX + 6, panelY + 34, detailsVisible ? 0xff9de9be : 0xffffc084, false);

        // A path that is not registered yields -1, and average drops it. The last domain term is
        // multiplied by 5.
        float domainMastery = average(
                getEfficiency(cap, "domain_amplification"),
                getEfficiency(cap, "simple_domain"),
                getEfficiency(cap, "simple_domain_enlargement"),
                getEfficiency(cap, "hollow_wicker_basket"),
                getEfficiency(cap, "zero_point_two_second_domain_expansion", 5.0F));
        float rctMastery = average(
                getEfficiency(cap, "rct1"),
                getEfficiency(cap, "rct2"),
                getEfficiency(cap, "rct3"),
                getEfficiency(cap, "output_rct"),
                getEfficiency(cap, "heal"));
        float ceControlMastery = average(
                getEfficiency(cap, "quick_draw"),
                getEfficiency(cap, "cursed_energy_flow"),
                getEfficiency(cap, "cursed_energy_shield"));

        // Meter rows are 16 pixels apart and 134 pixels wide (panelWidth − 12).
        drawMeter(graphics, minecraft, panelX + 6, panelY + 44, panelWidth - 12, "Domain", domainMastery, SkillTreeStyle.DOMAIN_COLOR);
        drawMeter(graphics, minecraft, panelX + 6, panelY + 60, panelWidth - 12, "RCT", rctMastery, SkillTreeStyle.RCT_COLOR);
        drawMeter(graphics, minecraft, panelX + 6, panelY + 76, panelWidth - 12, "CE Control", ceControlMastery, SkillTreeStyle.CE_CONTROL_COLOR);

        graphics.m_280509_(panelX + 6, panelY + 98, panelX + 10, panelY + 102, 0xfff7af4d);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("Pts"), panelX + 12, panelY + 96, 0xffd0d8e8, false);
        graphics.m_280509_(panelX + 34, panelY + 98, panelX + 38, panelY + 102, 0xffc8a6ff);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("Exp"), panelX + 40, panelY + 96, 0xffd0d8e8, false);

        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("lock types"), panelX + 62, panelY + 96, 0xffbfc9db, false);

        // This call pairs with the opening call near the top of the method.
        if (applyCompensation) {
            graphics.m_280168_().m_85849_();
        }
    }

    @Inject(method = "drawTooltips", at = @At("HEAD"))
    private void sorceryAgeIncarnation$applyTooltipScaleCompensation(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY, CallbackInfo ci) {
        AbilityTab tab = (AbilityTab) (Object) this;
        if (!AbilityTabGuiScale.shouldScale(tab)) {
            this.sorceryAgeIncarnation$tooltipScaleApplied = false;
            return;
        }

        JujutsuScreen screen = tab.getScreen();
        float borderScale = AbilityTabGuiScale.getBorderScale(screen.f_96543_, screen.f_96544_);
        float innerScale = AbilityTabGuiScale.getInnerScale(screen.f_96543_, screen.f_96544_);
        float compensationScale = borderScale == 0.0F ? 1.0F : innerScale / borderScale;
        if (Math.abs(compensationScale - 1.0F) <= 0.0001F) {
            this.sorceryAgeIncarnation$tooltipScaleApplied = false;
            return;
        }

        double centerX = screen.f_96543_ / 2.0;
        double centerY = screen.f_96544_ / 2.0;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(centerX, centerY, 0.0);
        graphics.m_280168_().m_85841_(compensationScale, compensationScale, 1.0F);
        graphics.m_280168_().m_85837_(-centerX, -centerY, 0.0);
        this.sorceryAgeIncarnation$tooltipScaleApplied = true;
    }

    @Inject(method = "drawTooltips", at = @At("TAIL"))
    private void sorceryAgeIncarnation$clearTooltipScaleCompensation(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY, CallbackInfo ci) {
        if (!this.sorceryAgeIncarnation$tooltipScaleApplied) {
            return;
        }

        // This runs only after the HEAD hook opened the transform. It then resets the flag so the
        // next call starts from false.
        graphics.m_280168_().m_85849_();
        this.sorceryAgeIncarnation$tooltipScaleApplied = false;
    }

    /**
     * The label takes the first 58 pixels and the bar fills the rest. With width 134, barWidth is
     * 76, and clamped 50 gives a fill of round(0.5 × 76) = 38. The percent text sits 22 pixels
     * before the bar's end, colored by getTextColorForBackground.
     */
    private static void drawMeter(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width, String label, float value, int color) {
        int clamped = Mth.m_14045_(Math.round(value), 0, 100);
        int barX = x + 58;
        int barY = y + 2;
        int barWidth = width - 58;
        int fill = Math.round((clamped / 100.0F) * barWidth);

        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(label), x, y + 1, 0xffe4e9f5, false);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 7, 0xaa111316);
        graphics.m_280509_(barX, barY, barX + fill, barY + 7, SkillTreeStyle.withAlpha(color, 245));
        // Underline below the bar.
        graphics.m_280509_(barX, barY + 7, barX + barWidth, barY + 8, 0xbb07090c);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(clamped + "%"), barX + barWidth - 22, y + 1, SkillTreeStyle.getTextColorForBackground(color), false);
    }

    /**
     * Negative entries count as missing and are skipped. An empty call, or one where every value
     * is negative, returns 0. For example, 40, -1 and 60 average to 50.
     */
    private static float average(float... values) {
        if (values.length == 0) {
            return 0.0F;
        }
        float total = 0.0F;
        int count = 0;
        for (float value : values) {
            if (value < 0.0F) {
                continue;
            }
            total += value;
            count++;
        }
        return count == 0 ? 0.0F : total / count;
    }

    private static float getEfficiency(ISorcererData cap, String abilityPath) {
        return getEfficiency(cap, abilityPath, 1.0F);
    }

    /**
     * For an unknown path it returns -1 before the multiplier is applied, so the missing marker is
     * never scaled.
     */
    private static float getEfficiency(ISorcererData cap, String abilityPath, float multiplier) {
        Ability ability = findAbility(abilityPath);
        if (ability == null) {
            return -1.0F;
        }
        return CapabilityCompat.getAbilityEfficiency(cap, ability) * multiplier;
    }

    /**
     * A hit returns straight from the map. On a miss, every registered ability with a key is added
     * under its path, and putIfAbsent keeps the first ability seen when two share a path. A path
     * that matches nothing keeps missing, so each lookup for it repeats the full scan.
     */
    private static Ability findAbility(String abilityPath) {
        Ability cached = sorceryAgeIncarnation$abilityByPath.get(abilityPath);
        if (cached != null) {
            return cached;
        }

        for (Ability ability : JJKAbilities.getAbilities()) {
            ResourceLocation key = JJKAbilities.getKey(ability);
            if (key == null) {
                continue;
            }
            sorceryAgeIncarnation$abilityByPath.putIfAbsent(key.m_135815_(), ability);
        }
        return sorceryAgeIncarnation$abilityByPath.get(abilityPath);
    }
}
