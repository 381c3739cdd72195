// Stand-in for Forge's ServerStartedEvent: the server has started and its levels are ready.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStartedEvent extends Event {
    /**
     * No getServer() here, unlike Forge's.
     */
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }
}
