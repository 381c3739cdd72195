// Stand-in for Minecraft's Connection: one player's link to the server; what it sends is recorded.
package net.minecraft.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Connection {
    private final List<Object> sent = new CopyOnWriteArrayList<>();
    private boolean memoryConnection;

    /** The integrated server's connection to its own client. */
    public boolean isMemoryConnection() {
        return memoryConnection;
    }

    public void setMemoryConnection(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void send(Object message) {
        sent.add(message);
    }

    /** Everything sent to the client over this connection, in order. */
    public List<Object> getSent() {
        return sent;
    }
}
