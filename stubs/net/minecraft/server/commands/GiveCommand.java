// Stand-in for Minecraft's /give: puts stacks of an item into players' inventories, or drops what
// does not fit (operators only).
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(context -> give(context.getSource(), ItemArgument.getItem(context, "item"), EntityArgument.getPlayers(context, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(), ItemArgument.getItem(context, "item"),
                                                EntityArgument.getPlayers(context, "targets"), IntegerArgumentType.getInteger(context, "count")))))));
    }

    /**
     * Unlike Minecraft, no cap of 100 stacks is checked and no pickup sound is played; the reply
     * is literal English rather than a translated message.
     */
    private static int give(CommandSourceStack source, Item item, Collection<ServerPlayer> targets, int count) {
        for (ServerPlayer target : targets) {
            for (int left = count; left > 0; ) {
                int size = Math.min(left, item.getMaxStackSize());
                left -= size;
                ItemStack stack = new ItemStack(item, size);
                if (!target.getInventory().add(stack)) {
                    target.drop(stack, false);
                }
            }
        }
        String name = Component.translatable(item.getDescriptionId()).getString();
        String to = targets.size() == 1 ? targets.iterator().next().getScoreboardName() : targets.size() + " players";
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + to), true);
        return targets.size();
    }
}
