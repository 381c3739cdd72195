// Stand-in for Minecraft's ClientLevel: the client's copy of the dimension its player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final GameRules gameRules = new GameRules();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true, null);
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
