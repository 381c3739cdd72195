// Stand-in for Minecraft's Commands: the server's Brigadier tree, with the vanilla commands the mod's
// jobs use, and running a typed command with Minecraft's error feedback.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.LocateCommand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class Commands {
    static {
        // Minecraft words Brigadier's unknown-command error its own way.
        CommandSyntaxException.BUILT_IN_EXCEPTIONS = new BuiltInExceptions() {
            private final SimpleCommandExceptionType unknownCommand = new SimpleCommandExceptionType(
                    Component.literal("Unknown or incomplete command, see below for error"));

            @Override
            public SimpleCommandExceptionType dispatcherUnknownCommand() {
                return unknownCommand;
            }
        };
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        GameRuleCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        LocateCommand.register(dispatcher);
        // Summoning, item replacing and data editing are not simulated; their commands parse, so
        // that handlers of Forge's command event see them, and report an incomplete command.
        dispatcher.register(literal("summon").requires(source -> source.hasPermission(2))
                .then(argument("entity", StringArgumentType.greedyString())));
        dispatcher.register(literal("item").requires(source -> source.hasPermission(2))
                .then(literal("replace").then(argument("target", StringArgumentType.greedyString()))));
        dispatcher.register(literal("data").requires(source -> source.hasPermission(2))
                .then(literal("modify").then(argument("target", StringArgumentType.greedyString()))));
        // Of execute's subcommands only "run" is here: the rest of the line is another command.
        dispatcher.register(literal("execute").requires(source -> source.hasPermission(2))
                .then(literal("run").redirect(dispatcher.getRoot())));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return argument(name, type);
    }

    /**
     * Runs a command, with or without its leading slash, unless Forge's command event is canceled.
     * A syntax error is shown to the source with the typed text up to where it went wrong.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        // Only syntax errors are caught; Minecraft also reports any other exception as a failed
        // command.
        try {
            CommandEvent event = new CommandEvent(dispatcher.parse(input, source));
            if (MinecraftForge.EVENT_BUS.post(event)) {
                // Unlike Forge, an exception a handler set on the event is not rethrown.
                return 1;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component component ? component : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent context = Component.empty().withStyle(ChatFormatting.GRAY);
                if (cursor > 10) {
                    context.append("...");
                }
                context.append(e.getInput().substring(Math.max(0, cursor - 10), cursor));
                if (cursor < e.getInput().length()) {
                    context.append(Component.literal(e.getInput().substring(cursor)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                }
                context.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.sendFailure(context);
            }
            return 0;
        }
    }
}
