/*
 * Cancels commands that would create or change the test fragment or technique chooser items, and
 * sends the command source a message. For the last command in the parse chain, it takes the text
 * from that command's start, lowercased. summon of an item entity, item replace, data modify and
 * give are blocked when that text contains either item id. The test fragment is checked first, so
 * a command naming both items gets the test fragment message.
 */
package radon.sorcery_age_incarnation.event;

import com.mojang.brigadier.context.CommandContextBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TestFragmentCommandBlockEventHandler {
    private static final String TEST_FRAGMENT_ID = "sorcery_age_incarnation:test_fragment";
    private static final String TECHNIQUE_CHOOSER_ID = "sorcery_age_incarnation:technique_chooser";

    private TestFragmentCommandBlockEventHandler() {}

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // The command is matched on its text, so item ids anywhere in the command, including
        // inside NBT, cause a block. A command run through another, as by execute ... run, is
        // matched on its own part of the line.
        CommandContextBuilder<CommandSourceStack> contextBuilder = event.getParseResults().getContext().getLastChild();
        // A parse with no nodes has no root to match and is let through.
        if (contextBuilder.getNodes().isEmpty()) {
            return;
        }

        // Lowercasing with Locale.ROOT makes the match ignore case; for example "give @p
        // Sorcery_Age_Incarnation:Test_Fragment" still contains the lowercase id.
        String rawCommand = event.getParseResults().getReader().getString().substring(contextBuilder.getRange().getStart()).trim().toLowerCase(Locale.ROOT);
        // A leading slash is stripped so the prefix checks below see text such as "summon item
        // ...".
        if (rawCommand.startsWith("/")) {
            rawCommand = rawCommand.substring(1);
        }

        String rootCommand = contextBuilder.getNodes().get(0).getNode().getName();
        boolean isTestFragment = rawCommand.contains(TEST_FRAGMENT_ID);
        boolean isTechChooser = rawCommand.contains(TECHNIQUE_CHOOSER_ID);

        // For summon, item and data, only the named subcommand is blocked, so for example "data
        // get" naming test_fragment runs.
        if ("summon".equals(rootCommand) && isSummonItemCommand(rawCommand)) {
            if (isTestFragment) {
                block(event, contextBuilder, "chat.sorcery_age_incarnation.test_fragment.summon_blocked");
                return;
            }
            if (isTechChooser) {
                block(event, contextBuilder, "chat.sorcery_age_incarnation.technique_chooser.summon_blocked");
                return;
            }
        }

        if ("item".equals(rootCommand) && isItemReplaceCommand(rawCommand)) {
            if (isTestFragment) {
                block(event, contextBuilder, "chat.sorcery_age_incarnation.test_fragment.item_replace_blocked");
                return;
            }
            if (isTechChooser) {
                block(event, contextBuilder, "chat.sorcery_age_incarnation.technique_chooser.item_replace_blocked");
                return;
            }
        }

        if ("data".equals(rootCommand) && isDataModifyCommand(rawCommand)) {
            if (isTestFragment) {
                block(event, contextBuilder, "chat.sorcery_age_incarnation.test_fragment.data_modify_blocked");
                return;
            }
            if (isTechChooser) {
                block(event, contextBuilder, "chat.sorcery_age_incarnation.technique_chooser.data_modify_blocked");
                return;
            }
        }

        // give is blocked on the root alone, with no subcommand check.
        if (!"give".equals(rootCommand)) {
            return;
        }

        if (isTestFragment) {
            block(event, contextBuilder, "chat.sorcery_age_incarnation.test_fragment.give_blocked");
            return;
        }

        if (isTechChooser) {
            block(event, contextBuilder, "chat.sorcery_age_incarnation.technique_chooser.give_blocked");
        }
    }

    private static boolean isSummonItemCommand(String command) {
        // The trailing space in the prefix stops longer words, such as "summon items", from
        // matching. The entity id may be written with or without its namespace.
        return command.equals("summon item") || command.startsWith("summon item ")
                || command.equals("summon minecraft:item") || command.startsWith("summon minecraft:item ");
    }

    private static boolean isItemReplaceCommand(String command) {
        return command.equals("item replace") || command.startsWith("item replace ");
    }

    private static boolean isDataModifyCommand(String command) {
        return command.equals("data modify") || command.startsWith("data modify ");
    }

    /**
     * Cancelling the event stops the command from running; the source is then sent a message built
     * from messageKey.
     */
    private static void block(CommandEvent event, CommandContextBuilder<CommandSourceStack> contextBuilder, String messageKey) {
        event.setCanceled(true);
        contextBuilder.getSource().m_81352_(Component.m_237115_(messageKey));
    }
}
