// Stand-in for Simple Voice Chat's VoicechatServerStartedEvent: the voice chat server has started with
// the Minecraft server.
package de.maxhenkel.voicechat.api.events;

public class VoicechatServerStartedEvent {
}
