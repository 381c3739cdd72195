// Stand-in for Simple Voice Chat's VoicechatApi: what the voice chat mod offers its plugins, here a new
// Opus decoder.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();
}
