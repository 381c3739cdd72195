/*
 * Classifies each ability into one skill-tree branch by matching its registry key path against
 * fixed names and substrings, and supplies the colors and labels the skill tree draws with.
 * getBranch is the single classifier; getAccentColor and getBranchLabel read fields from its
 * result. withAlpha and getTextColorForBackground are pure ARGB helpers that work with any branch
 * color.
 */
package radon.sorcery_age_incarnation.client.gui.screen.tab;

import net.minecraft.resources.ResourceLocation;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;

public final class SkillTreeStyle {
    public static final int DOMAIN_COLOR = 0x4CC9F0;
    public static final int RCT_COLOR = 0x80ED99;
    public static final int CE_CONTROL_COLOR = 0xFFC857;
    public static final int BINDING_VOW_COLOR = 0xFF7AA2;
    public static final int TECHNIQUE_COLOR = 0xFF8B5C;
    public static final int GENERAL_COLOR = 0xAAB2C8;

    private SkillTreeStyle() {
    }

    public static int getAccentColor(Ability ability) {
        return getBranch(ability).color();
    }

    /**
     * Tests run in a fixed order and the first hit wins, so a path matching several groups lands
     * in the earliest: "output_rct" is RCT rather than CE_CONTROL, and "binding_vow_output" is
     * CE_CONTROL rather than BINDING_VOW. An ability with no registered key yields an empty path
     * and falls through to GENERAL.
     */
    public static Branch getBranch(Ability ability) {
        ResourceLocation key = JJKAbilities.getKey(ability);
        String path = key != null ? key.m_135815_() : "";

        // The exact names catch paths that the substrings miss, such as "sure_hit_config" and
        // "shell_balance_config".
        if (matchesAny(path, "domain_amplification", "simple_domain", "simple_domain_enlargement", "hollow_wicker_basket", "zero_point_two_second_domain_expansion", "domain_configuration", "barrier_size_config", "shell_balance_config", "sure_hit_config") || contains(path, "domain", "barrier", "wicker")) {
            return Branch.DOMAIN;
        }

        if (matchesAny(path, "rct1", "rct2", "rct3", "output_rct", "advanced_rct_revival", "heal") || contains(path, "rct", "reverse", "heal", "burnout")) {
            return Branch.RCT;
        }

        if (contains(path, "reinforce", "flow", "efficiency", "output")) {
            return Branch.CE_CONTROL;
        }

        if (contains(path, "vow", "binding")) {
            return Branch.BINDING_VOW;
        }

        if (contains(path, "shadow", "shikigami", "draw", "batto", "moon", "maculation")) {
            return Branch.TECHNIQUE;
        }

        return Branch.GENERAL;
    }

    public static String getBranchLabel(Ability ability) {
        return getBranch(ability).label();
    }

    /**
     * Keeps only the low byte of alpha and the low 24 bits of rgb, so any alpha already in rgb is
     * replaced: withAlpha(0x4CC9F0, 128) gives 0x804CC9F0.
     */
    public static int withAlpha(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    public static int getTextColorForBackground(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // The weights sum to 1000, which keeps luminance within 0 to 255; DOMAIN_COLOR gives
        // (76*299 + 201*587 + 240*114) / 1000 = 168, which is above 145, so the dark opaque text
        // color is chosen.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;

        return luminance > 145 ? 0xFF14181F : 0xFFF5F8FF;
    }

    private static boolean contains(String text, String... snippets) {
        for (String snippet : snippets) {
            if (text.contains(snippet)) {
                return true;
            }
        }

        return false;
    }

    private static boolean matchesAny(String text, String... exactMatches) {
        for (String exact : exactMatches) {
            if (text.equals(exact)) {
                return true;
            }
        }

        return false;
    }

    public enum Branch {
        DOMAIN("Domain Path", DOMAIN_COLOR),
        RCT("RCT Path", RCT_COLOR),
        CE_CONTROL("CE Control", CE_CONTROL_COLOR),
        BINDING_VOW("Binding Vow", BINDING_VOW_COLOR),
        TECHNIQUE("Technique Style", TECHNIQUE_COLOR),
        GENERAL("General", GENERAL_COLOR);

        private final String label;
        private final int color;

        Branch(String label, int color) {
            this.label = label;
            this.color = color;
        }

        public String label() {
            return this.label;
        }

        public int color() {
            return this.color;
        }
    }
}
