// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection; a command it
// sends runs on the integrated server as its player; it keeps the client's player list.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The client's player list; the server's player list packets fill it. */
    public Map<UUID, PlayerInfo> getPlayerInfoMap() {
        return playerInfoMap;
    }

    public PlayerInfo getPlayerInfo(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    /** getPlayerInfo */
    public PlayerInfo m_104949_(UUID uuid) {
        return getPlayerInfo(uuid);
    }

    /** Sends a command, given without its leading slash. */
    public void sendCommand(String command) {
        // A command runs only on the integrated server here; Minecraft sends it to whatever server
        // it is connected to.
        ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.f_91074_.getUUID());
        player.server.execute(() -> player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }
}
