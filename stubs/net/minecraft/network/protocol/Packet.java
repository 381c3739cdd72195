// Stand-in for Minecraft's Packet: a message on the game connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
