// Stand-in for Minecraft's ServerEntity: the server's side of an entity shown to players. Pairing
// with a player sends the entity to that player's client; unpairing takes it away.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;

public class ServerEntity {
    /** entity */
    private final Entity f_8510_;

    public ServerEntity(Entity entity) {
        this.f_8510_ = entity;
    }

    public void addPairing(ServerPlayer player) {
        // Only the add packet is sent here. The game also sends the entity's data and equipment.
        player.connection.send(new ClientboundAddEntityPacket(f_8510_.getId()));
    }

    public void removePairing(ServerPlayer player) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(f_8510_.getId()));
    }
}
