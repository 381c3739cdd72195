// Stand-in for Forge's CommandEvent: a parsed command about to run; canceling it stops it.
package net.minecraftforge.event;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class CommandEvent extends Event {
    private final ParseResults<CommandSourceStack> parse;

    public CommandEvent(ParseResults<CommandSourceStack> parse) {
        this.parse = parse;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public ParseResults<CommandSourceStack> getParseResults() {
        return parse;
    }
}
