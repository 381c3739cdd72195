// Stand-in for Minecraft's ClientboundSetActionBarTextPacket: text for the action bar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component getText) implements Packet<Object> {
}
