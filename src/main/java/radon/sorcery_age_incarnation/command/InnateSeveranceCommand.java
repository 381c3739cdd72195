/*
 * Registers the "innateSeverance" subcommand tree under a root supplied by the caller, and sends
 * each branch to a small handler that calls InnateDomainDuelManager. Most handlers follow the same
 * pattern: call the manager, then either send its message in red and return 0 on failure, or send
 * it in a branch colour and return 1 on success. Branches aimed at the caller act on the executing
 * player, and their throws clause lets CommandSyntaxException come from the source lookup.
 * Branches aimed at another player take a player argument and give the manager the server plus
 * that player's UUID. The status-of-other-player, cooldown-reset and forced-end branches all sit
 * behind a requires check at level 2.
 */
package radon.sorcery_age_incarnation.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

public final class InnateSeveranceCommand {
    private InnateSeveranceCommand() {
    }

    /**
     * This attaches to the given root rather than to a dispatcher, so the caller chooses the
     * parent literal. The level-2 check is placed differently per branch. On status it sits only
     * on the player argument, so anyone may query their own status. On resetCooldown, forceEnd and
     * forceEndRaw it sits on the branch itself, which covers both the caller and targeted forms.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The bare literal starts a duel. forceEnd has no executes of its own, so one of
        // incarnated, vessel or draw must follow, optionally after a player. forceEndRaw instead
        // takes one free word, always acts on the caller, and relies on parseForcedResult to map
        // that word.
        root.then(Commands.m_82127_("innateSeverance")
                .executes(ctx -> executeStart(ctx.getSource()))
                .then(Commands.m_82127_("visit")
                        .executes(ctx -> executeVisit(ctx.getSource()))
                )
                .then(Commands.m_82127_("status")
                        .executes(ctx -> executeStatusSelf(ctx.getSource()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .requires(source -> source.m_6761_(2))
                                .executes(ctx -> executeStatusTarget(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))
                        )
                )
                .then(Commands.m_82127_("resetCooldown")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> executeResetCooldownSelf(ctx.getSource()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> executeResetCooldownTarget(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))
                        )
                )
                .then(Commands.m_82127_("forceEnd")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("incarnated")
                                .executes(ctx -> executeForceEndSelf(ctx.getSource(), InnateDomainDuelManager.ForcedResult.INCARNATED))
                        )
                        .then(Commands.m_82127_("vessel")
                                .executes(ctx -> executeForceEndSelf(ctx.getSource(), InnateDomainDuelManager.ForcedResult.VESSEL))
                        )
                        .then(Commands.m_82127_("draw")
                                .executes(ctx -> executeForceEndSelf(ctx.getSource(), InnateDomainDuelManager.ForcedResult.DRAW))
                        )
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("incarnated")
                                        .executes(ctx -> executeForceEndTarget(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                InnateDomainDuelManager.ForcedResult.INCARNATED))
                                )
                                .then(Commands.m_82127_("vessel")
                                        .executes(ctx -> executeForceEndTarget(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                InnateDomainDuelManager.ForcedResult.VESSEL))
                                )
                                .then(Commands.m_82127_("draw")
                                        .executes(ctx -> executeForceEndTarget(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                InnateDomainDuelManager.ForcedResult.DRAW))
                                )
                        )
                )
                .then(Commands.m_82127_("forceEndRaw")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("winner", StringArgumentType.word())
                                .executes(ctx -> executeForceEndSelf(
                                        ctx.getSource(),
                                        parseForcedResult(StringArgumentType.getString(ctx, "winner"))))
                        )
                )
        );
    }

    /**
     * Starts a duel for the executing player. Success is sent in dark purple with the second
     * argument true, as the reset and force-end handlers also do.
     */
    private static int executeStart(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.startDuel(player);
        if (!result.success()) {
            source.m_81352_(result.message().m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() -> result.message().m_6881_().m_130940_(ChatFormatting.DARK_PURPLE), true);
        return 1;
    }

    /**
     * Uses the same flow as executeStart but calls visitSoulDomain, and passes false as the second
     * argument for its success message.
     */
    private static int executeVisit(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.visitSoulDomain(player);
        if (!result.success()) {
            source.m_81352_(result.message().m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() -> result.message().m_6881_().m_130940_(ChatFormatting.DARK_PURPLE), false);
        return 1;
    }

    /**
     * getStatus supplies the whole reply, so this path has no failure result and always returns 1.
     */
    private static int executeStatusSelf(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        source.m_288197_(() -> InnateDomainDuelManager.getStatus(player), false);
        return 1;
    }

    /**
     * Builds the reply as the target's component, then the literal " -> ", then getStatus(target),
     * so the reader can tell whose status is shown. Like the self form, it always returns 1.
     */
    private static int executeStatusTarget(CommandSourceStack source, ServerPlayer target) {
        source.m_288197_(() -> target.m_5446_().m_6881_()
                .m_130946_(" -> ")
                .m_7220_(InnateDomainDuelManager.getStatus(target)), false);
        return 1;
    }

    /**
     * Hands the player object itself to resetCooldownForParticipant. A refusal comes back as a
     * StartResult rather than an exception and is shown in red with result 0.
     */
    private static int executeResetCooldownSelf(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.resetCooldownForParticipant(player);
        if (!result.success()) {
            source.m_81352_(result.message().m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() -> result.message().m_6881_().m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Unlike the self form, this gives resetCooldownForPlayer the server and the target's UUID,
     * leaving it to the manager to resolve the player by id. No source lookup can throw here.
     */
    private static int executeResetCooldownTarget(CommandSourceStack source, ServerPlayer target) {
        InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.resetCooldownForPlayer(source.m_81377_(), target.m_20148_());
        if (!result.success()) {
            source.m_81352_(result.message().m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() -> result.message().m_6881_().m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Both the fixed forceEnd words and forceEndRaw use this handler, so any word typed for
     * forceEndRaw arrives here already turned into one of the three results.
     */
    private static int executeForceEndSelf(CommandSourceStack source, InnateDomainDuelManager.ForcedResult forcedResult)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.forceEndForParticipant(player, forcedResult);
        if (!result.success()) {
            source.m_81352_(result.message().m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() -> result.message().m_6881_().m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Forces an end for another player using the same server-and-UUID pattern as
     * executeResetCooldownTarget. Success is sent in gold with the second argument true.
     */
    private static int executeForceEndTarget(
            CommandSourceStack source,
            ServerPlayer target,
            InnateDomainDuelManager.ForcedResult forcedResult
    ) {
        InnateDomainDuelManager.StartResult result = InnateDomainDuelManager.forceEndForPlayer(
                source.m_81377_(),
                target.m_20148_(),
                forcedResult
        );
        if (!result.success()) {
            source.m_81352_(result.message().m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() -> result.message().m_6881_().m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Matching ignores case, and any unrecognised word falls through to DRAW, so a typo ends the
     * duel as a draw instead of failing. For example, "Incarnate" lowercases to "incarnate" and
     * gives INCARNATED, "V" gives VESSEL, and "x" gives DRAW.
     */
    private static InnateDomainDuelManager.ForcedResult parseForcedResult(String raw) {
        return switch (raw.toLowerCase()) {
            case "i", "incarnated", "incarnate" -> InnateDomainDuelManager.ForcedResult.INCARNATED;
            case "v", "vessel" -> InnateDomainDuelManager.ForcedResult.VESSEL;
            default -> InnateDomainDuelManager.ForcedResult.DRAW;
        };
    }
}
