// Stand-in for Minecraft's MinecraftServer: the levels, the players, the game rules, advancements
// and structure templates, and a server thread's task queue run at each tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private GameProfile singleplayerProfile;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** A server with a flat overworld and an empty level for each other dimension; advancements come from the data roots. */
    public MinecraftServer(Iterable<ResourceKey<Level>> dimensions, List<Path> dataRoots) {
        dimensions.forEach(dimension -> levels.put(dimension, new ServerLevel(this, dimension, dimension.equals(Level.OVERWORLD) ? 64 : null)));
        this.advancements = new ServerAdvancementManager(dataRoots);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld();
    }

    /** The data-driven registries; the loader fills them from the data packs. */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return getLevel(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return getAllLevels();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return getPlayerList();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return getAdvancements();
    }

    public Commands getCommands() {
        return commands;
    }

    /** The host of a single-player game, who plays with cheats on. */
    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    /** The permission level a player's commands run at: 4 for the host, else 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Only the host gets 4 here, with no operator list read, unlike Minecraft, which gives
        // listed operators their level.
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId()) ? 4 : 0;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** An integrated server plays offline. */
    public boolean usesAuthentication() {
        return false;
    }

    public void execute(Runnable task) {
        // Always queued until the next tick, even from the server thread, unlike Minecraft, which
        // runs it at once there.
        tasks.add(task);
    }

    /** One server tick: the queued tasks, then Forge's tick events around every level's tick. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        levels.values().forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void halt() {
        playerList.getPlayers().forEach(playerList::remove);
    }
}
