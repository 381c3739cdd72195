// Stand-in for Simple Voice Chat's MicrophonePacket: one frame of a player's microphone audio, Opus-encoded.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();
}
