/*
 * Declares the client section "client" with one boolean, resonancePings, defaulting to true;
 * ConfigHolder builds it into CLIENT_SPEC.
 */
package radon.sorcery_age_incarnation.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ClientConfig {
    public final ForgeConfigSpec.BooleanValue resonancePings;

    public ClientConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("Client settings").push("client");

        this.resonancePings = builder
                .comment("Play soul resonance ping sounds for incarnated shrine tracking")
                .define("resonancePings", true);

        builder.pop();
    }
}
