/*
 * Holds skill-tree screen settings in static fields, so they outlive any single screen and every
 * reader in the process sees the same values. The requirement panel starts visible and toggles in
 * place; the branch filter starts null and accepts null.
 */
package radon.sorcery_age_incarnation.client.gui.screen.tab;

import org.jetbrains.annotations.Nullable;

public final class SkillTreeUiState {
    private static boolean requirementPanelVisible = true;
    @Nullable
    private static SkillTreeStyle.Branch activeBranchFilter = null;

    private SkillTreeUiState() {
    }

    public static boolean isRequirementPanelVisible() {
        return requirementPanelVisible;
    }

    public static void toggleRequirementPanel() {
        requirementPanelVisible = !requirementPanelVisible;
    }

    @Nullable
    public static SkillTreeStyle.Branch getActiveBranchFilter() {
        return activeBranchFilter;
    }

    public static void setActiveBranchFilter(@Nullable SkillTreeStyle.Branch branch) {
        activeBranchFilter = branch;
    }
}
