/*
 * Declares the server section "server": shrine spawn radius, incarnation requirements and fragment
 * rules, voice chanting limits and model path, the progression GUI switch, and Innate Severance
 * duel timing, limbo instance grid and arena settings. Every value is a Forge config entry with a
 * default and, for integers, an accepted range. ConfigHolder builds this into SERVER_SPEC.
 */
package radon.sorcery_age_incarnation.config;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public class ServerConfig {
    public final ForgeConfigSpec.IntValue maxShrineSpawnRadius;
    public final ForgeConfigSpec.IntValue defaultIncarnationFragments;
    public final ForgeConfigSpec.BooleanValue allowPlayerChosenIncarnationFragments;
    public final ForgeConfigSpec.IntValue vesselClaimChancePercent;
    public final ForgeConfigSpec.BooleanValue enableVoiceChanting;
    public final ForgeConfigSpec.IntValue voiceChantSilenceTimeout;
    public final ForgeConfigSpec.IntValue maxConcurrentVoiceSessions;
    public final ForgeConfigSpec.ConfigValue<String> voskModelPath;
    public final ForgeConfigSpec.BooleanValue progressionGuiEnabled;

    public final ForgeConfigSpec.IntValue innateSeveranceTimeoutSeconds;
    public final ForgeConfigSpec.IntValue innateSeveranceCooldownSeconds;
    public final ForgeConfigSpec.IntValue innateSeveranceInstanceSpacing;
    public final ForgeConfigSpec.IntValue innateSeveranceInstanceGridWidth;
    public final ForgeConfigSpec.IntValue innateSeveranceInstanceBaseCoordinate;
    public final ForgeConfigSpec.IntValue innateSeveranceArenaRadius;
    public final ForgeConfigSpec.IntValue innateSeveranceArenaHeight;
    public final ForgeConfigSpec.BooleanValue innateSeveranceOutsiderPushEnabled;
    public final ForgeConfigSpec.BooleanValue innateSeveranceTrackingIsolationEnabled;

    public final ForgeConfigSpec.IntValue incarnationExperienceRequirement;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> incarnationAchievementRequirements;

    public ServerConfig(ForgeConfigSpec.Builder builder) {
        // All keys below sit in this one section, closed by the single pop at the end.
        builder.comment("Server settings").push("server");

        // Accepted from 500 to 2000000 blocks, default 15000.
        this.maxShrineSpawnRadius = builder
                .comment("Maximum shrine spawn radius from incarnation origin (blocks)")
                .defineInRange("maxShrineSpawnRadius", 15000, 500, 2000000);

        // Accepted from 1 to 500000, default 100.
        this.incarnationExperienceRequirement = builder
                .comment("Experience required to incarnate")
                .defineInRange("incarnationExperienceRequirement", 100, 1, 500000);

        // The validator accepts only String elements. The empty default means no advancement is
        // required.
        this.incarnationAchievementRequirements = builder
                .comment("Advancement IDs required to incarnate")
            .defineList("incarnationAchievementRequirements", Collections.emptyList(),
                obj -> obj instanceof String);

        // The default of 20 is also the upper bound, so the default is the largest count allowed;
        // the minimum is 2.
        this.defaultIncarnationFragments = builder
            .comment("Default number of fragments used during incarnation")
            .defineInRange("defaultIncarnationFragments", 20, 2, 20);

        this.allowPlayerChosenIncarnationFragments = builder
            .comment("Allow players to choose fragment count during incarnation")
            .define("allowPlayerChosenIncarnationFragments", false);

        // Accepted from 1 to 100 percent, so a claim chance of zero cannot be configured.
        this.vesselClaimChancePercent = builder
            .comment("Chance (%) for a non-vessel to become a vessel when consuming a fragment if no vessel is currently online")
            .defineInRange("vesselClaimChancePercent", 3, 1, 100);

        this.enableVoiceChanting = builder
                .comment("Enable voice chanting via Simple Voice Chat + Vosk")
                .define("enableVoiceChanting", true);

        // Default 100 ticks is 5 seconds; the range runs from 20 ticks (1 s) to 600 ticks (30 s).
        this.voiceChantSilenceTimeout = builder
                .comment("Ticks of silence before closing a voice chant session (20 ticks = 1s)")
                .defineInRange("voiceChantSilenceTimeout", 100, 20, 600);

        // Accepted from 1 to 100 sessions, default 10.
        this.maxConcurrentVoiceSessions = builder
                .comment("Maximum concurrent voice chant sessions")
                .defineInRange("maxConcurrentVoiceSessions", 10, 1, 100);

        this.voskModelPath = builder
                .comment("Path to Vosk speech recognition model directory")
                .define("voskModelPath", "vosk-model-small-en-us-0.15");

        // Defaults to false, so the GUI and experience gating stay off unless enabled.
        this.progressionGuiEnabled = builder
            .comment("Enable Incarnation progression GUI and experience-gated ability progression")
            .define("progressionGuiEnabled", false);

        // Default 300 seconds is 5 minutes; accepted from 30 seconds to 3600 (one hour).
        this.innateSeveranceTimeoutSeconds = builder
            .comment("Innate Severance duel timeout in seconds")
            .defineInRange("innateSeveranceTimeoutSeconds", 300, 30, 3600);

        // A value of 0 is allowed and means no wait between duels; the maximum is 3600 seconds.
        this.innateSeveranceCooldownSeconds = builder
            .comment("Innate Severance cooldown in seconds after duel start/end")
            .defineInRange("innateSeveranceCooldownSeconds", 60, 0, 3600);

        // Accepted from 256 to 16384 blocks, default 1024.
        this.innateSeveranceInstanceSpacing = builder
            .comment("Distance in blocks between severance instance centers in limbo")
            .defineInRange("innateSeveranceInstanceSpacing", 1024, 256, 16384);

        // Accepted from 1 to 1024, default 64.
        this.innateSeveranceInstanceGridWidth = builder
            .comment("Grid width used for severance limbo instance allocation")
            .defineInRange("innateSeveranceInstanceGridWidth", 64, 1, 1024);

        // Accepted from 0 to 2000000, default 20000.
        this.innateSeveranceInstanceBaseCoordinate = builder
            .comment("Base X/Z coordinate for severance limbo instance grid")
            .defineInRange("innateSeveranceInstanceBaseCoordinate", 20000, 0, 2000000);

        // The radius runs from 10 to 128 blocks and the height from 6 to 72; defaults are 22 and
        // 12.
        this.innateSeveranceArenaRadius = builder
            .comment("Innate Severance arena radius in blocks")
            .defineInRange("innateSeveranceArenaRadius", 22, 10, 128);

        this.innateSeveranceArenaHeight = builder
            .comment("Innate Severance arena wall/roof height in blocks")
            .defineInRange("innateSeveranceArenaHeight", 12, 6, 72);

        this.innateSeveranceOutsiderPushEnabled = builder
            .comment("Push non-participants out of active severance duel bounds in limbo")
            .define("innateSeveranceOutsiderPushEnabled", true);

        this.innateSeveranceTrackingIsolationEnabled = builder
            .comment("Hide duel participants/entities from non-participants via server tracking filters")
            .define("innateSeveranceTrackingIsolationEnabled", true);

        // Closes the "server" section opened at the start of the constructor.
        builder.pop();
    }
}
