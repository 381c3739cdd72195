// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's connection.
// A new game mode reaches the local client's player, and what the player would see (chat, system
// messages, a changed action bar) the local client's HUD, on the client's thread; for another
// player, what it would see is printed to standard output behind the player's name.
package net.minecraft.server.network;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection connection = new Connection();
    /** connection */
    public final Connection f_9742_ = connection;
    public ServerPlayer player;
    private String actionBar = "";

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
        if (packet instanceof ClientboundGameEventPacket event && connection.isMemoryConnection()) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> {
                if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.setGameMode(event.gameMode());
                }
            });
        }
        Component text = packet instanceof ClientboundSystemChatPacket chat ? chat.content()
                : packet instanceof ClientboundSetActionBarTextPacket actionBarText ? actionBarText.getText() : null;
        boolean overlay = !(packet instanceof ClientboundSystemChatPacket chat) || chat.overlay();
        if (text == null) {
            return;
        }
        if (connection.isMemoryConnection()) {
            Gui gui = Minecraft.m_91087_().gui;
            Minecraft.m_91087_().execute(() -> {
                if (overlay) {
                    gui.setOverlayMessage(text, false);
                } else {
                    gui.getChat().addMessage(text);
                }
            });
        } else {
            show(text, overlay);
        }
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        send(packet);
    }

    private void show(Component text, boolean overlay) {
        String line = text.getString();
        if (overlay && line.equals(actionBar)) {
            return;
        }
        if (overlay) {
            actionBar = line;
        }
        // The line is printed to standard output, where the game would send the packet to that
        // player's client.
        System.out.println("[" + player.getScoreboardName() + "] " + (overlay ? "[action bar] " : "") + ChatFormatting.stripFormatting(line));
    }
}
