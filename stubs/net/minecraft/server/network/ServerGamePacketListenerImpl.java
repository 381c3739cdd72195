// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's connection.
// What the player would see (chat, system messages, a changed action bar) is printed to standard
// output behind the player's name.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection connection = new Connection();
    public final ServerPlayer player;
    private String actionBar = "";

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
        if (packet instanceof ClientboundSystemChatPacket chat) {
            show(chat.content(), chat.overlay());
        } else if (packet instanceof ClientboundSetActionBarTextPacket actionBarText) {
            show(actionBarText.getText(), true);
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
        System.out.println("[" + player.getScoreboardName() + "] " + (overlay ? "[action bar] " : "") + line);
    }
}
