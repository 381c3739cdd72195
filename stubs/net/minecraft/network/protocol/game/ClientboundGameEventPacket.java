// Stand-in for Minecraft's ClientboundGameEventPacket: of its events, the player's new game mode.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public record ClientboundGameEventPacket(GameType gameMode) implements Packet<Object> {
}
