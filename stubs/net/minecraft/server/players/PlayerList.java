// Stand-in for Minecraft's PlayerList: the players on the server, told of each other's joining,
// leaving and chat.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " joined the game"), false);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " left the game"), false);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        players.forEach(player -> player.sendSystemMessage(message));
    }

    /** A player's chat line, shown to every player as "<name> message". */
    public void broadcastChatMessage(String message, ServerPlayer sender) {
        broadcastSystemMessage(Component.literal("<" + sender.getScoreboardName() + "> " + message), false);
    }
}
