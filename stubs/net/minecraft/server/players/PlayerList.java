// Stand-in for Minecraft's PlayerList: the players on the server, told of each other's joining,
// leaving and chat; joining and leaving fire Forge's login and logout events. A player's saved data and
// advancement progress outlast its logout.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /** The saved state of players who have logged out, as the player data files hold it. */
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    /** Each player's advancement progress, as the advancement files hold it. */
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return getPlayers();
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID uuid) {
        return getPlayer(uuid);
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), uuid -> new PlayerAdvancements());
    }

    /** A player joins where it logged out, or at the world spawn the first time. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = playerData.get(player.getUUID());
        if (saved != null) {
            player.load(saved);
        } else {
            var spawn = player.serverLevel().getSharedSpawnPos();
            player.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        }
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " joined the game"), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // This is held only in memory, so it is lost when the server stops, unlike the game's
        // player data files.
        playerData.put(player.getUUID(), player.saveWithoutId(new CompoundTag()));
        player.serverLevel().removeEntity(player);
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " left the game"), false);
    }

    /**
     * A dead player (or one leaving the End) comes back as a new player object at its respawn point,
     * or the world spawn; mods copy what they keep in Forge's clone event.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        player.serverLevel().removeEntity(player);
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        BlockPos spawn = player.getRespawnPosition();
        // The stored position is used without checking that its bed or anchor still stands. The
        // game checks this before falling back to the world spawn.
        if (level == null || spawn == null) {
            level = server.overworld();
            spawn = level.getSharedSpawnPos();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.restoreFrom(player, keepEverything);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepEverything));
        fresh.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        players.add(fresh);
        level.addFreshEntity(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        players.forEach(player -> player.sendSystemMessage(message, overlay));
    }

    /** A player's chat line, shown to every player as "<name> message" unless Forge's chat event is canceled. */
    public void broadcastChatMessage(String message, ServerPlayer sender) {
        if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(sender, message))) {
            broadcastSystemMessage(Component.literal("<" + sender.getScoreboardName() + "> " + message), false);
        }
    }
}
