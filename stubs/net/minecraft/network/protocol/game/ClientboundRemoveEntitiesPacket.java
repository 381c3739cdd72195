// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: the client stops showing these entities.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... getEntityIds) implements Packet<Object> {
}
