package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.maxhenkel.voicechat.Voicechat;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.vosk.LibVosk;
import org.vosk.LogLevel;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererData;
import radon.jujutsu_kaisen.chant.ServerChantHandler;
import radon.sorcery_age_incarnation.compat.voicechat.SorceryAgeIncarnationVoicechatPlugin;
import radon.sorcery_age_incarnation.compat.voicechat.VoiceChantManager;
import radon.sorcery_age_incarnation.compat.voicechat.VoiceChantSession;
import radon.sorcery_age_incarnation.config.ConfigHolder;

/** Voice chanting through the voice chat stand-in. No Vosk model is had here, and on Arm no Vosk native library either. */
class VoiceChantingTest extends ModTestBase {
    private static SorceryAgeIncarnationVoicechatPlugin plugin() {
        return Voicechat.getPlugins().stream().filter(SorceryAgeIncarnationVoicechatPlugin.class::isInstance)
                .map(SorceryAgeIncarnationVoicechatPlugin.class::cast).findFirst().orElseThrow();
    }

    /** A private member of the mod's, read or called as a debugger would. */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = (owner instanceof Class<?> type ? type : owner.getClass()).getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner instanceof Class<?> ? null : owner, args);
    }

    /** Whether Vosk's native library loads here: 0.3.45 ships it for x86-64 Linux and Windows and for macOS. */
    private static boolean voskLoads() {
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private void giveChant(ServerPlayer player, Ability ability, String chant) {
        data(player).unlock(ability);
        ((SorcererData) data(player)).addChant(ability, chant);
    }

    @Test
    void thePluginIsLoadedAndTheStartTriesTheVoskModelAndGoesOnWithout() throws Exception {
        SorceryAgeIncarnationVoicechatPlugin plugin = plugin();
        assertEquals("sorcery_age_incarnation", plugin.getPluginId());
        assertTrue(ModList.get().isLoaded("voicechat"));
        assertTrue((boolean) field(plugin, "decoderAvailable"));
        assertTrue(ConfigHolder.COMMON.voiceChantingStartupEnabled.get() && ConfigHolder.SERVER.enableVoiceChanting.get());

        // The start's VoicechatServerStartedEvent had the manager try Vosk and the model voskModelPath names, which is not here.
        VoiceChantManager manager = VoiceChantManager.getInstance();
        assertTrue((boolean) field(manager, "modelLoadAttempted"));
        assertFalse(new File(ConfigHolder.SERVER.voskModelPath.get()).exists());
        assertFalse((boolean) field(manager, "modelLoaded"));
        // Where Vosk loads, the missing directory is logged and no model is loaded; where it does not (Arm), the
        // first call into Vosk fails and the manager turns chanting off.
        assertEquals(voskLoads(), manager.isVoiceChantingEnabled());

        // The server goes on.
        tick(40);
        StandInLauncher.type(dev, "hello");
        tick(1);
        assertTrue(chat(dev).contains("<Dev> hello"), chat(dev).toString());
    }

    @Test
    void microphoneFramesAreDecodedAndCutTo16kHzAndMakeNoSessionWithoutAModel() throws Exception {
        Ability amplification = JJKAbilities.DOMAIN_AMPLIFICATION.get();
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        giveChant(dev, amplification, "Nah, I'd win");
        giveChant(alex, amplification, "Nah, I'd win");
        ConfigHolder.SERVER.maxConcurrentVoiceSessions.set(1);
        // A server stop's shutdown clears a failure to load Vosk: until the next start tries again, the plugin takes audio.
        VoiceChantManager manager = VoiceChantManager.getInstance();
        manager.shutdown();
        assertTrue(manager.isVoiceChantingEnabled());

        // Half a second of a 440 Hz tone, Opus-encoded in 20 ms frames as a client's microphone sends it.
        OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        List<byte[]> frames = new ArrayList<>();
        for (int frame = 0; frame < 25; frame++) {
            short[] pcm = new short[960];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000.0));
            }
            byte[] packet = new byte[1275];
            frames.add(Arrays.copyOf(packet, encoder.encode(pcm, 0, 960, packet, 0, packet.length)));
        }

        // Both players speak; each frame reaches the plugin's one decoder, which keeps step with a decoder fed the same.
        io.github.jaredmdobson.concentus.OpusDecoder reference = new io.github.jaredmdobson.concentus.OpusDecoder(48000, 1);
        short[] expected = new short[960];
        for (byte[] frame : frames.subList(0, 24)) {
            for (ServerPlayer speaker : List.of(dev, alex)) {
                Voicechat.receiveMicrophonePacket(speaker, frame);
                reference.decode(frame, 0, frame.length, expected, 0, 960, false);
            }
        }
        byte[] last = frames.get(24);
        short[] decoded = ((OpusDecoder) field(plugin(), "opusDecoder")).decode(last);
        assertArrayEquals(Arrays.copyOf(expected, reference.decode(last, 0, last.length, expected, 0, 960, false)), decoded);
        int crossings = 0;
        for (int i = 1; i < decoded.length; i++) {
            crossings += (decoded[i - 1] < 0) != (decoded[i] < 0) ? 1 : 0;
        }
        assertTrue(crossings >= 15 && crossings <= 20, "a 440 Hz tone crosses zero about 17.6 times in 20 ms, not " + crossings);

        // Cut to 16 kHz as the plugin feeds the manager: every third sample, little-endian PCM16.
        byte[] cut = (byte[]) call(SorceryAgeIncarnationVoicechatPlugin.class, "downsampleTo16kBytes", new Class<?>[] { short[].class }, (Object) decoded);
        assertEquals(640, cut.length);
        for (int i = 0; i < 320; i++) {
            assertEquals(decoded[3 * i], (short) ((cut[2 * i] & 0xFF) | (cut[2 * i + 1] << 8)));
        }

        // No model is loaded, so the manager makes no session for either player and none is there to time out.
        tick(40);
        assertTrue(((Map<?, ?>) field(manager, "activeSessions")).isEmpty());
        // A session made without a recognizer is not valid (the manager would close it and drop the packet) and takes no audio.
        VoiceChantSession session = new VoiceChantSession(dev.getUUID(), null, null, Set.of("nah i d win"), Map.of());
        assertFalse(session.isValid());
        session.feedAudio(dev, cut);
        session.close();
    }

    @Test
    void aRecognizedChantReachesJjksChantHandlerOnTheServerThread() throws Exception {
        Ability amplification = JJKAbilities.DOMAIN_AMPLIFICATION.get();
        giveChant(dev, amplification, "Nah, I'd win");
        // The grammar the manager gives Vosk for Dev: the chant, its words and [unk].
        Object grammar = call(VoiceChantManager.getInstance(), "buildGrammarForPlayer", new Class<?>[] { ServerPlayer.class }, dev);
        String json = (String) call(grammar, "grammarJson", new Class<?>[0]);
        assertEquals("[\"nah i d win\", \"nah\", \"i\", \"d\", \"win\", \"[unk]\"]", json);

        // With no model the session has no recognizer, so what one returns is handed to the session's own parser.
        @SuppressWarnings("unchecked")
        VoiceChantSession session = new VoiceChantSession(dev.getUUID(), null, json, (Set<String>) call(grammar, "allowedPhrases", new Class<?>[0]),
                (Map<String, String>) call(grammar, "normalizedToCanonical", new Class<?>[0]));
        Class<?>[] types = { ServerPlayer.class, String.class, boolean.class };
        call(session, "processRecognitionResult", types, dev, "{\"partial\": \"so nah\"}", false);
        call(session, "processRecognitionResult", types, dev,
                "{\"partial_result\": [{\"word\": \"so\"}, {\"word\": \"nah\"}, {\"word\": \"i\"}, {\"word\": \"d\"}, {\"word\": \"win\"}]}", false);
        assertEquals(0, ServerChantHandler.getChants(dev, amplification));
        tick(1);
        assertEquals(1, ServerChantHandler.getChants(dev, amplification));

        // The utterance's final text does not say it again; the next utterance does, and other words say nothing.
        call(session, "processRecognitionResult", types, dev, "{\"text\": \"so nah i d win\"}", true);
        call(session, "processRecognitionResult", types, dev, "{\"text\": \"dev nah i d win\"}", true);
        call(session, "processRecognitionResult", types, dev, "{\"text\": \"hello there\"}", true);
        tick(1);
        assertEquals(2, ServerChantHandler.getChants(dev, amplification));
    }
}
