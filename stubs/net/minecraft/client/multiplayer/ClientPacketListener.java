// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection; a command it
// sends runs on the integrated server as its player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Sends a command, given without its leading slash. */
    public void sendCommand(String command) {
        ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.f_91074_.getUUID());
        player.server.execute(() -> player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }
}
