// Stand-in for Minecraft's ClientboundAddEntityPacket: the client starts showing this entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int getId) implements Packet<Object> {
}
