/*
 * Pulls the domain and RCT nodes of the ability tree apart vertically as each AbilityWidget is
 * constructed. This happens only when AbilityTabGuiScale.shouldScale accepts the widget's tab.
 */
package radon.sorcery_age_incarnation.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.widget.AbilityWidget;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;

@Mixin(value = AbilityWidget.class, remap = false)
public abstract class AbilityWidgetBranchLayoutMixin {
    @Shadow @Final private AbilityTab tab;
    @Shadow @Final private Ability ability;
    @Mutable @Shadow @Final private int x;
    @Mutable @Shadow @Final private int y;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void sorceryAgeIncarnation$repositionByBranch(AbilityTab tab, Minecraft minecraft, Ability ability, CallbackInfo ci) {
        if (!AbilityTabGuiScale.shouldScale(this.tab)) {
            return;
        }

        SkillTreeStyle.Branch branch = SkillTreeStyle.getBranch(this.ability);
        // Domain nodes move 6 right and 56 up, and RCT nodes move 6 left and 56 down. Every other
        // branch keeps its position. For example, a domain node at (40, 80) ends at (46, 24).
        if (branch == SkillTreeStyle.Branch.DOMAIN) {
            this.x += 6;
            this.y -= 56;
            return;
        }
        if (branch == SkillTreeStyle.Branch.RCT) {
            this.x -= 6;
            this.y += 56;
        }
    }
}
