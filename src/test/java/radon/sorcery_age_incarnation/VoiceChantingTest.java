package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import de.maxhenkel.voicechat.Voicechat;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.vosk.LibVosk;
import org.vosk.LogLevel;

import radon.sorcery_age_incarnation.compat.voicechat.VoiceChantManager;

/** Voice chanting through the voice chat stand-in. No Vosk model is had here, and on Arm no Vosk native library either. */
class VoiceChantingTest extends ModTestBase {
    /** Whether Vosk's native library loads here: 0.3.45 ships it for x86-64 Linux and Windows and for macOS. */
    private static boolean voskLoads() {
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Test
    void withoutVoskTheStartTurnsChantingOffAndTheServerGoesOn() throws Exception {
        // Dev speaks half a second of a 440 Hz tone, in 20 ms Opus frames as a client sends it.
        OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        // 960 samples at 48000 Hz are 20 ms, and 25 frames are 24000 samples.
        for (int frame = 0; frame < 25; frame++) {
            short[] pcm = new short[960];
            for (int i = 0; i < pcm.length; i++) {
                // The sample index carries on across frames, so the wave has no break at frame
                // edges.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000.0));
            }
            // 1275 bytes is the largest Opus frame. encode returns the length used, and the packet
            // is trimmed to it.
            byte[] packet = new byte[1275];
            Voicechat.receiveMicrophonePacket(dev, Arrays.copyOf(packet, encoder.encode(pcm, 0, 960, packet, 0, packet.length)));
        }
        tick(40);

        // Where Vosk loads, the start finds no model and chanting stays on without a recognizer; where it does
        // not (Arm), the start's first call into Vosk fails and the mod turns chanting off.
        assertEquals(voskLoads(), VoiceChantManager.getInstance().isVoiceChantingEnabled());
        StandInLauncher.type(dev, "hello");
        tick(1);
        assertTrue(chat(dev).contains("<Dev> hello"), chat(dev).toString());
    }
}
