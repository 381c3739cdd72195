// Stand-in for Minecraft's LocalPlayer: the client's own player; its system messages go to the chat,
// and it is a spectator when the game mode the server last sent it says so.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection = new ClientPacketListener(Minecraft.m_91087_());
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** closeContainer: the open screen closes. */
    public void m_6915_() {
        // Unlike Minecraft, the server is not told the container closed.
        Minecraft.m_91087_().setScreen(null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.m_91087_().gui.getChat().addMessage(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.m_91087_().gui.setOverlayMessage(message, false);
        } else {
            sendSystemMessage(message);
        }
    }
}
