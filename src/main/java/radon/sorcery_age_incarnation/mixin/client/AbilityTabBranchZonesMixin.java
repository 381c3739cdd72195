/*
 * Paints three translucent horizontal bands behind an AbilityTab's ability tree, one each for the
 * domain, cursed-energy and RCT branches, before drawCustom draws its own content. It reads every
 * AbilityWidget position in the shadowed abilities map. From these it builds one box around all
 * nodes and a vertical extent for each branch. It then pads the box and cuts it into three stacked
 * bands, with the borders placed between the branch centers. Nothing is drawn unless
 * AbilityTabGuiScale.shouldScale accepts the tab.
 */
package radon.sorcery_age_incarnation.mixin.client;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.widget.AbilityWidget;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;

@Mixin(value = AbilityTab.class, remap = false)
public abstract class AbilityTabBranchZonesMixin {
    /**
     * Side of the square each node is taken to cover when measuring. With the 3-pixel left offset
     * below, a widget at x 10 in a tab drawn at x 100 spans 113 to 139.
     */
    @Unique private static final int NODE_SIZE = 26;

    @Unique private static final int DOMAIN_ZONE_COLOR = 0x6622A6E8;
    @Unique private static final int CE_ZONE_COLOR = 0x66FF9D2E;
    @Unique private static final int RCT_ZONE_COLOR = 0x66FF3545;

    @Shadow @Final private Map<Ability, AbilityWidget> abilities;

    @Inject(method = "drawCustom", at = @At("HEAD"))
    private void sorceryAgeIncarnation$drawBranchZones(GuiGraphics graphics, int x, int y, CallbackInfo ci) {
        if (!AbilityTabGuiScale.shouldScale((AbilityTab) (Object) this) || this.abilities.isEmpty()) {
            return;
        }

        // A branch with no nodes keeps its min at Integer.MAX_VALUE, and the center calculation
        // tests for that.
        int domainMinY = Integer.MAX_VALUE;
        int domainMaxY = Integer.MIN_VALUE;
        int ceMinY = Integer.MAX_VALUE;
        int ceMaxY = Integer.MIN_VALUE;
        int rctMinY = Integer.MAX_VALUE;
        int rctMaxY = Integer.MIN_VALUE;
        int combinedMinX = Integer.MAX_VALUE;
        int combinedMinY = Integer.MAX_VALUE;
        int combinedMaxX = Integer.MIN_VALUE;
        int combinedMaxY = Integer.MIN_VALUE;

        for (Map.Entry<Ability, AbilityWidget> entry : this.abilities.entrySet()) {
            Ability ability = entry.getKey();
            AbilityWidget widget = entry.getValue();
            int nodeLeft = x + widget.getX() + 3;
            int nodeTop = y + widget.getY();
            int nodeRight = nodeLeft + NODE_SIZE;
            int nodeBottom = nodeTop + NODE_SIZE;

            combinedMinX = Math.min(combinedMinX, nodeLeft);
            combinedMinY = Math.min(combinedMinY, nodeTop);
            combinedMaxX = Math.max(combinedMaxX, nodeRight);
            combinedMaxY = Math.max(combinedMaxY, nodeBottom);

            // Only DOMAIN and RCT get their own extent; every other getBranch result falls through
            // to the CE extent.
            SkillTreeStyle.Branch branch = SkillTreeStyle.getBranch(ability);
            if (branch == SkillTreeStyle.Branch.DOMAIN) {
                domainMinY = Math.min(domainMinY, nodeTop);
                domainMaxY = Math.max(domainMaxY, nodeBottom);
                continue;
            }
            if (branch == SkillTreeStyle.Branch.RCT) {
                rctMinY = Math.min(rctMinY, nodeTop);
                rctMaxY = Math.max(rctMaxY, nodeBottom);
                continue;
            }

            ceMinY = Math.min(ceMinY, nodeTop);
            ceMaxY = Math.max(ceMaxY, nodeBottom);
        }

        if (combinedMinX == Integer.MAX_VALUE || combinedMinY == Integer.MAX_VALUE
                || combinedMaxX == Integer.MIN_VALUE || combinedMaxY == Integer.MIN_VALUE) {
            return;
        }

        // Keep zones within one shared skill-tree block and only split by vertical bands.
        int baseLeft = combinedMinX - 50;
        // The padding is uneven: 50 on the left, 66 on the right, 28 above and 30 below. The
        // height is then raised to at least 96.
        int baseRight = combinedMaxX + 66;
        int fullTop = combinedMinY - 28;
        int fullBottom = combinedMaxY + 30;
        int fullHeight = Math.max(96, fullBottom - fullTop);

        // A branch with no nodes gets a default center at one sixth, one half or five sixths of
        // the padded height. For example, fullTop 0 and fullHeight 120 give 20, 60 and 100.
        int domainCenter = domainMinY == Integer.MAX_VALUE ? fullTop + (fullHeight / 6) : (domainMinY + domainMaxY) / 2;
        int ceCenter = ceMinY == Integer.MAX_VALUE ? fullTop + (fullHeight / 2) : (ceMinY + ceMaxY) / 2;
        int rctCenter = rctMinY == Integer.MAX_VALUE ? fullTop + ((fullHeight * 5) / 6) : (rctMinY + rctMaxY) / 2;

        int splitOne = (domainCenter + ceCenter) / 2;
        int splitTwo = (ceCenter + rctCenter) / 2;
        // Splits start halfway between neighbouring centers. With fullTop 0, fullBottom 120 and
        // centers 20, 60 and 100, minBandHeight is max(28, 20) = 28. splitOne 40 stays because it
        // is above 28, and splitTwo 80 stays because it is above 68 and below 92. The cap against
        // fullBottom runs last, so it wins over the gap after splitOne.
        int minBandHeight = Math.max(28, fullHeight / 6);
        splitOne = Math.max(fullTop + minBandHeight, splitOne);
        splitTwo = Math.max(splitOne + minBandHeight, splitTwo);
        splitTwo = Math.min(fullBottom - minBandHeight, splitTwo);

        // Same block is split into three vertical sections with staggered right edges.
        graphics.m_280509_(baseLeft, fullTop, baseRight - 20, splitOne, DOMAIN_ZONE_COLOR);
        // Bands meet at splitOne and splitTwo without overlapping. The domain band stops 20 short
        // of baseRight, the CE band reaches 2 past it, and the RCT band starts 4 further right and
        // reaches 26 past it.
        graphics.m_280509_(baseLeft, splitOne, baseRight + 2, splitTwo, CE_ZONE_COLOR);
        graphics.m_280509_(baseLeft + 4, splitTwo, baseRight + 26, fullBottom, RCT_ZONE_COLOR);
    }
}
