/*
 * Prices a skill-tree unlock in experience and checks a sorcerer's stored experience against that
 * price. getRequiredExperienceForUnlock combines the ability's point cost with config multipliers
 * and flat bonuses chosen from the ability's registry key. hasRequiredExperienceForUnlock compares
 * the capability's experience with that figure. The config values are read afresh on every call.
 */
package radon.sorcery_age_incarnation.progression;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.sorcery_age_incarnation.config.ConfigHolder;

/**
 * Experience requirements for progression-tree unlocks.
 */
public final class SkillTreeProgressionRules {
    private SkillTreeProgressionRules() {
    }

    /**
     * Exp cost grows with the ability's point cost, plus bonuses for domain, RCT and fast-domain abilities.
     */
    public static float getRequiredExperienceForUnlock(Ability ability, LivingEntity owner) {
        // Negative point costs count as zero, and an ability that costs no points is free whatever
        // bonuses would apply.
        int points = Math.max(0, ability.getRealPointsCost(owner));
        if (points <= 0) {
            return 0.0f;
        }

        float squaredMultiplier = Mth.m_14036_(ConfigHolder.COMMON.skillTreeExpCostSquaredMultiplier.get().floatValue(), 0.0f, 2000.0f);
        float linearMultiplier = Mth.m_14036_(ConfigHolder.COMMON.skillTreeExpCostLinearMultiplier.get().floatValue(), 0.0f, 2000.0f);
        float domainBonus = Mth.m_14036_(ConfigHolder.COMMON.skillTreeDomainExpBonus.get().floatValue(), 0.0f, 50000.0f);
        float rctBonus = Mth.m_14036_(ConfigHolder.COMMON.skillTreeRctExpBonus.get().floatValue(), 0.0f, 50000.0f);
        float fastDomainBonus = Mth.m_14036_(ConfigHolder.COMMON.skillTreeFastDomainExpBonus.get().floatValue(), 0.0f, 100000.0f);

        // The cost is quadratic plus linear in points. For 3 points with adjusted multipliers of
        // 10 and 5 this gives 3*3*10 + 3*5 = 105 before bonuses.
        float required = (points * points * squaredMultiplier) + (points * linearMultiplier);
        ResourceLocation key = JJKAbilities.getKey(ability);
        // An ability with no registry key gets an empty string and so matches none of the name
        // checks below. isDomain() can still add the domain bonus for it.
        String path = key != null ? key.m_135815_() : "";

        // The bonuses stack. A key containing both "domain" and "heal" gets the domain and RCT
        // bonuses. The exact fast-domain key below also collects the domain bonus, because it
        // contains "domain".
        if (ability.isDomain() || contains(path, "domain", "barrier", "wicker")) {
            required += domainBonus;
        }
        if (contains(path, "rct", "reverse", "heal", "burnout")) {
            required += rctBonus;
        }
        if (path.equals("zero_point_two_second_domain_expansion")) {
            required += fastDomainBonus;
        }

        return required;
    }

    public static boolean hasRequiredExperienceForUnlock(Ability ability, LivingEntity owner, ISorcererData cap) {
        float required = getRequiredExperienceForUnlock(ability, owner);
        return cap.getExperience() >= required;
    }

    /**
     * This is a case-sensitive substring test that returns true as soon as any snippet occurs
     * anywhere in text, and false for no snippets.
     */
    private static boolean contains(String text, String... snippets) {
        for (String snippet : snippets) {
            if (text.contains(snippet)) {
                return true;
            }
        }
        return false;
    }
}
