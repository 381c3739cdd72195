// Stand-in for Minecraft's /gamerule: reads or sets each registered boolean game rule (operators only).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(source -> source.hasPermission(2));
        // Every registered rule is treated as boolean, where Minecraft builds each rule's argument
        // from its type; the replies are literal English rather than Minecraft's translated
        // messages.
        for (GameRules.Key<?> rule : GameRules.getRuleTypes().keySet()) {
            @SuppressWarnings("unchecked")
            GameRules.Key<GameRules.BooleanValue> key = (GameRules.Key<GameRules.BooleanValue>) rule;
            root.then(Commands.literal(key.getId())
                    .executes(context -> {
                        boolean value = context.getSource().getServer().getGameRules().getBoolean(key);
                        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + value), false);
                        return value ? 1 : 0;
                    })
                    .then(Commands.argument("value", BoolArgumentType.bool()).executes(context -> {
                        boolean value = BoolArgumentType.getBool(context, "value");
                        context.getSource().getServer().getGameRules().getRule(key).set(value, context.getSource().getServer());
                        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + value), true);
                        return value ? 1 : 0;
                    })));
        }
        dispatcher.register(root);
    }
}
