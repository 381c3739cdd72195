// Stand-in for Simple Voice Chat's Forge mod, its server side: as it loads it finds the @ForgeVoicechatPlugin
// classes beside META-INF/mods.toml, constructs each and calls initialize and registerEvents; it fires
// VoicechatServerStartedEvent when the server has started; receiveMicrophonePacket turns a player's Opus
// frame into a MicrophonePacketEvent, as the real mod does with each microphone packet a client sends.
// Its Opus decoders are Concentus's, at 48 kHz mono.
package de.maxhenkel.voicechat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import io.github.jaredmdobson.concentus.OpusException;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.slf4j.Logger;

@Mod("voicechat")
public class Voicechat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The longest Opus frame: 120 ms at 48 kHz. */
    private static final int MAX_FRAME_SAMPLES = 5760;
    private static final VoicechatApi API = ConcentusDecoder::new;
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    public Voicechat() throws Exception {
        EventRegistration registration = new EventRegistration() {
            @Override
            public <T> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
                LISTENERS.computeIfAbsent(eventClass, type -> new CopyOnWriteArrayList<>()).add(event -> listener.accept(eventClass.cast(event)));
            }
        };
        for (Class<?> type : StandInLauncher.annotatedClasses(ForgeVoicechatPlugin.class)) {
            VoicechatPlugin plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
            plugin.initialize(API);
            plugin.registerEvents(registration);
            LOGGER.info("Loaded voice chat plugin {}", plugin.getPluginId());
        }
        MinecraftForge.EVENT_BUS.register(this);
    }

    /** A microphone packet from the player's client arrives: one Opus frame of 48 kHz mono audio. */
    public static void receiveMicrophonePacket(ServerPlayer player, byte[] opusFrame) {
        de.maxhenkel.voicechat.api.ServerPlayer voicePlayer = () -> player;
        VoicechatConnection connection = () -> voicePlayer;
        byte[] frame = opusFrame.clone();
        MicrophonePacket packet = () -> frame;
        post(new MicrophonePacketEvent(connection, packet));
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        post(new VoicechatServerStartedEvent());
    }

    private static void post(Object event) {
        LISTENERS.getOrDefault(event.getClass(), List.of()).forEach(listener -> listener.accept(event));
    }

    /** Concentus's Opus decoder at 48 kHz mono; a frame that is no Opus is refused. */
    private static final class ConcentusDecoder implements OpusDecoder {
        private final io.github.jaredmdobson.concentus.OpusDecoder decoder;

        ConcentusDecoder() {
            try {
                decoder = new io.github.jaredmdobson.concentus.OpusDecoder(48000, 1);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public short[] decode(byte[] data) {
            short[] pcm = new short[MAX_FRAME_SAMPLES];
            try {
                return Arrays.copyOf(pcm, decoder.decode(data, 0, data.length, pcm, 0, MAX_FRAME_SAMPLES, false));
            } catch (OpusException e) {
                throw new IllegalArgumentException("Not an Opus frame: " + e.getMessage(), e);
            }
        }
    }
}
