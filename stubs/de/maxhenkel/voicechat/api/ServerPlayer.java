// Stand-in for Simple Voice Chat's ServerPlayer: the voice chat's handle on a player, wrapping Minecraft's
// ServerPlayer.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer {
    /** The Minecraft player. */
    Object getPlayer();
}
