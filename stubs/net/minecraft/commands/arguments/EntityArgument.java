// Stand-in for Minecraft's EntityArgument: one or more players, named or picked by @s, @p, @a or @r.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.literal("No player was found"));
    private static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            Component.literal("Only one player is allowed, but the provided selector allows more than one"));

    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR = new SimpleCommandExceptionType(Component.literal("Unknown selector type"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** player */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, Selector.class).find(context.getSource());
        if (players.size() != 1) {
            throw players.isEmpty() ? NO_PLAYERS_FOUND.create() : ERROR_NOT_SINGLE_PLAYER.create();
        }
        return players.get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, Selector.class).find(context.getSource());
        if (players.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        return players;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only @s, @p, @a and @r are read here, with no bracketed arguments or UUIDs; Minecraft
        // parses those too and rejects @e with its own players-only error.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "spar".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            reader.skip();
        } else {
            reader.readUnquotedString();
        }
        Selector selector = new Selector(reader.getString().substring(start, reader.getCursor()));
        if (single && selector.text().equals("@a")) {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof CommandSourceStack source) {
            // Only online names are offered; Minecraft also suggests the selectors.
            return SharedSuggestionProvider.suggest(source.getServer().getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName), builder);
        }
        return Suggestions.empty();
    }

    /** A typed player name or selector, resolved against the server when the command runs. */
    public record Selector(String text) {
        List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
            return switch (text) {
                case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
                case "@a" -> online;
                // Minecraft's @p is the player nearest the source's position; here it is the
                // source's own player, else the first player online.
                case "@p" -> online.isEmpty() ? List.of() : List.of(source.getPlayer() != null ? source.getPlayer() : online.get(0));
                case "@r" -> online.isEmpty() ? List.of() : List.of(online.get(source.getLevel().getRandom().nextInt(online.size())));
                default -> online.stream().filter(player -> player.getScoreboardName().equalsIgnoreCase(text)).toList();
            };
        }
    }
}
