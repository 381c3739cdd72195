/*
 * Builds the /sai_incarnation command tree, whose subcommands write and read server config values
 * held in ConfigHolder.SERVER. The root accepts every source and has no executor of its own, while
 * each subcommand carries its own m_6761_(2) requirement, so gating happens per branch. The
 * default-fragment, player-choice and progression-GUI setters call syncAllPlayers after writing,
 * so every listed player receives fresh state; the claim-chance and requirement setters only write
 * config. InnateSeveranceCommand adds its branches to the same root before it is registered.
 */
package radon.sorcery_age_incarnation.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public final class IncarnationFragmentConfigCommand {
    private IncarnationFragmentConfigCommand() {
    }

    /**
     * Suggests advancement ids for the greedy achievements argument, which holds several
     * space-separated ids, by restarting suggestions at the last word only. With remaining text
     * "story/mine_stone adv" (length 20), the last word "adv" has length 3, so suggestions start
     * at start + 17 and replace just "adv".
     */
    private static final SuggestionProvider<CommandSourceStack> ACHIEVEMENT_SUGGESTION_PROVIDER = (ctx, builder) -> {
        String input = builder.getRemaining().toLowerCase(Locale.ROOT);

        // The -1 limit keeps a trailing empty word, so after a trailing space the current word is
        // empty and the offset sits at the end, ready for the next id.
        String[] parts = input.split(" ", -1);

        String currentWord = parts[parts.length - 1];

        SuggestionsBuilder offsetBuilder = builder.createOffset(builder.getStart() + input.length() - currentWord.length());

        // Every advancement known to the server is offered; narrowing to the current word is left
        // to m_82957_ working with the offset builder.
        return SharedSuggestionProvider.m_82957_(ctx.getSource().m_81377_().m_129889_().m_136028_().stream().map(Advancement::m_138327_), offsetBuilder);
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("sai_incarnation")
                .requires(source -> true);

        root.then(Commands.m_82127_("setDefaultFragments")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(2, 20))
                                .executes(ctx -> {
                                    int count = IntegerArgumentType.getInteger(ctx, "count");
                                    ConfigHolder.SERVER.defaultIncarnationFragments.set(count);
                                    // The fragment default is a field of every sync packet, so
                                    // clients are resynced right after the config write.
                                    syncAllPlayers(ctx.getSource());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Default incarnation fragments set to " + count + "."), true);
                                    return 1;
                                })
                        )
        );

        root.then(Commands.m_82127_("setPlayerChoiceEnabled")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                    ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.set(enabled);
                                    syncAllPlayers(ctx.getSource());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Player fragment choice " + (enabled ? "enabled" : "disabled") + "."), true);
                                    return 1;
                                })
                        )
        );

        root.then(Commands.m_82127_("setVesselClaimChance")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("percent", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> {
                                    int percent = IntegerArgumentType.getInteger(ctx, "percent");
                                    // No sync follows, because this value is not one of the sync
                                    // packet's fields.
                                    ConfigHolder.SERVER.vesselClaimChancePercent.set(percent);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Non-vessel claim chance set to " + percent + "%."), true);
                                    return 1;
                                })
                        )
        );

        root.then(Commands.m_82127_("setProgressionGUI")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                    ConfigHolder.SERVER.progressionGuiEnabled.set(enabled);
                                    syncAllPlayers(ctx.getSource());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Progression GUI " + (enabled ? "enabled" : "disabled") + "."), true);
                                    return 1;
                                })
                        )
        );

        root.then(Commands.m_82127_("setRequirements")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("experience", IntegerArgumentType.integer(1, 500000))
                        .then(Commands.m_82129_("achievements", StringArgumentType.greedyString())
                                .suggests(ACHIEVEMENT_SUGGESTION_PROVIDER)
                                .executes(ctx -> {
                                    int exp = IntegerArgumentType.getInteger(ctx, "experience");

                                    String achievementsStr = StringArgumentType.getString(ctx, "achievements");

                                    // Splitting on runs of whitespace and dropping empty tokens
                                    // handles leading and repeated spaces: " a  b" splits to ["",
                                    // "a", "b"] and stores [a, b].
                                    List<String> achievements = Arrays.stream(achievementsStr.split("\\s+"))
                                            .filter(s -> !s.isEmpty())
                                            .toList();

                                    // Neither requirement is a field of the sync packet, so no
                                    // resync is sent.
                                    ConfigHolder.SERVER.incarnationExperienceRequirement.set(exp);

                                    ConfigHolder.SERVER.incarnationAchievementRequirements.set(achievements);

                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Incarnation requirements set: Experience=" + exp + ", Achievements=" + achievements), true);

                                    return 1;
                                })
                        )
                        .executes(ctx -> {
                            // In the experience-only form, the achievement list is reset to empty
                            // rather than kept, so re-running without ids wipes any earlier
                            // achievement requirements.
                            int exp = IntegerArgumentType.getInteger(ctx, "experience");

                            ConfigHolder.SERVER.incarnationExperienceRequirement.set(exp);

                            ConfigHolder.SERVER.incarnationAchievementRequirements.set(Collections.emptyList());

                            ctx.getSource().m_288197_(() -> Component.m_237113_("Incarnation requirements set: Experience=" + exp + ", Achievements=None"), true);

                            return 1;
                        })
                )
        );

        root.then(Commands.m_82127_("getRequirements")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    int exp = ConfigHolder.SERVER.incarnationExperienceRequirement.get();
                    List<? extends String> achievements = ConfigHolder.SERVER.incarnationAchievementRequirements.get();

                    ctx.getSource().m_288197_(() -> Component.m_237113_("Incarnation Requirements: Experience=" + exp +
                            ", Achievements=" + (achievements.isEmpty() ? "None" : String.join(", ", achievements))), false);

                    return 1;
                })
        );

        // This must run before dispatcher.register, which builds the command tree from root at
        // that moment; branches added to root afterwards would not be registered.
        InnateSeveranceCommand.register(root);

        dispatcher.register(root);
    }

    /**
     * Loops over the ServerPlayer values the source's server yields and sends each one its own
     * packet. Per-player fields come from IncarnationDataUtil and the gamerule comes from that
     * player's level, while the two config fields are identical for all. The argument order must
     * match the SyncIncarnationStateS2CPacket constructor, which EnchainAcceptCommand fills in the
     * same order.
     */
    private static void syncAllPlayers(CommandSourceStack source) {
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            IncarnationPacketHandler.INSTANCE.sendTo(new SyncIncarnationStateS2CPacket(
                            IncarnationDataUtil.isIncarnatedSoul(player),
                            IncarnationDataUtil.getVesselUUID(player),
                            IncarnationDataUtil.isEnchainPactAccepted(player),
                            IncarnationDataUtil.isOfflinePossessing(player),
                            ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                            ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                            IncarnationDataUtil.isUsingVesselTechnique(player),
                            IncarnationDataUtil.resolveActiveVesselTechniqueForSync(player),
                            IncarnationDataUtil.getTakeoverRemainingTicksForSync(player),
                            player.m_284548_().m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                            IncarnationDataUtil.getAvailableShrineCount(player),
                            IncarnationDataUtil.isInnateSeveranceReady(player)
                    ), player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT);
        }
    }
}
