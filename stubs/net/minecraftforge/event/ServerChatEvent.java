// Stand-in for Forge's ServerChatEvent: a player's chat line before it is sent; canceling it stops it.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Component getMessage() {
        return Component.literal(rawText);
    }
}
