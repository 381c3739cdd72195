/*
 * Declares the common config: a startup switch for voice chanting under "common", and five skill
 * tree experience cost tunables nested under "common.skillTree". Each numeric value has a default
 * and an accepted range; ConfigHolder builds this into COMMON_SPEC.
 */
package radon.sorcery_age_incarnation.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class CommonConfig {
    public final ForgeConfigSpec.BooleanValue voiceChantingStartupEnabled;
    public final ForgeConfigSpec.DoubleValue skillTreeExpCostSquaredMultiplier;
    public final ForgeConfigSpec.DoubleValue skillTreeExpCostLinearMultiplier;
    public final ForgeConfigSpec.DoubleValue skillTreeDomainExpBonus;
    public final ForgeConfigSpec.DoubleValue skillTreeRctExpBonus;
    public final ForgeConfigSpec.DoubleValue skillTreeFastDomainExpBonus;

    /**
     * Every push needs a matching pop. The first pop closes "skillTree" and the second closes
     * "common"; dropping one would nest later sections wrongly.
     */
    public CommonConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("Common settings").push("common");

        this.voiceChantingStartupEnabled = builder
            .comment("Global failsafe for voice chanting startup. Set false to fully disable Vosk voice chanting before world/server config is loaded.")
            .define("voiceChantingStartupEnabled", true);

        builder.comment("Pseudo skill tree unlock tuning").push("skillTree");

        // Default 45, accepted from 0 to 2000. A value of 0 removes this term from the cost.
        this.skillTreeExpCostSquaredMultiplier = builder
            .comment("Squared points-cost multiplier used to compute required experience for skill unlocks")
            .defineInRange("expCostSquaredMultiplier", 45.0D, 0.0D, 2000.0D);

        // Default 120, accepted from 0 to 2000.
        this.skillTreeExpCostLinearMultiplier = builder
            .comment("Linear points-cost multiplier used to compute required experience for skill unlocks")
            .defineInRange("expCostLinearMultiplier", 120.0D, 0.0D, 2000.0D);

        // Bounds for the three flat bonuses run to 50000, except the fast domain bonus, which goes
        // to 100000.
        this.skillTreeDomainExpBonus = builder
            .comment("Flat extra required experience for domain/barrier path nodes")
            .defineInRange("domainExpBonus", 900.0D, 0.0D, 50000.0D);

        this.skillTreeRctExpBonus = builder
            .comment("Flat extra required experience for RCT path nodes")
            .defineInRange("rctExpBonus", 550.0D, 0.0D, 50000.0D);

        this.skillTreeFastDomainExpBonus = builder
            .comment("Extra required experience for 0.2 second domain expansion")
            .defineInRange("fastDomainExpBonus", 1500.0D, 0.0D, 100000.0D);

        builder.pop();

        builder.pop();
    }
}
