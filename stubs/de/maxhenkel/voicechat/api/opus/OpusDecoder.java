// Stand-in for Simple Voice Chat's OpusDecoder: turns one Opus frame into 48 kHz mono PCM samples.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);
}
