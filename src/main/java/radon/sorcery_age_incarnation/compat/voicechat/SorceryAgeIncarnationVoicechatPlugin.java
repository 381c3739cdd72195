/*
 * Receives microphone packets from Simple Voice Chat on the server and converts each sender's Opus
 * audio to 48 kHz PCM. It then reduces that audio to 16 kHz little-endian 16-bit bytes and passes
 * them to the VoiceChantManager singleton for recognition. initialize runs first and records
 * whether a decoder can be created at all. onServerStarted asks the manager to load its model
 * once. onMicrophonePacket drops a packet when chanting is disabled, no decoder is available, the
 * sender is unusable, the sender is silenced or throat-damaged, or the payload is empty.
 */
package radon.sorcery_age_incarnation.compat.voicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;

/**
 * Simple Voice Chat plugin that bridges microphone packets into SAI voice chanting.
 */
@ForgeVoicechatPlugin
public class SorceryAgeIncarnationVoicechatPlugin implements VoicechatPlugin {

    private static final Logger LOGGER = LogManager.getLogger("SAI-VoiceChat");

    /**
     * This decoder is never used to decode; it only shows, through decoderAvailable, that the API
     * can create decoders. Decoding uses the per-sender decoders.
     */
    private OpusDecoder opusDecoder;
    private boolean decoderAvailable;
    /**
     * Kept so that per-sender decoders can be created lazily in onMicrophonePacket.
     */
    private VoicechatApi api;
    // An Opus decoder keeps state from frame to frame, so each sender's stream has its own.
    private final Map<UUID, OpusDecoder> decodersBySender = new HashMap<>();

    @Override
    public String getPluginId() {
        return "sorcery_age_incarnation";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Catching Throwable keeps an Error, as well as an exception, from leaving initialize.
        // Afterwards decoderAvailable stays false and every packet is ignored.
        try {
            this.api = api;
            this.opusDecoder = api.createDecoder();
            this.decoderAvailable = opusDecoder != null;
        } catch (Throwable t) {
            this.opusDecoder = null;
            this.decoderAvailable = false;
            LOGGER.error("[SAI-VOICE] Failed to create Opus decoder. Voice chanting audio ingest disabled.", t);
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        // A failure while loading the model is logged here rather than propagated. The manager has
        // already disabled itself by then if the failure occurred inside initialize.
        try {
            VoiceChantManager manager = VoiceChantManager.getInstance();
            if (!manager.isVoiceChantingEnabled()) {
                LOGGER.info("[SAI-VOICE] Voice chanting integration disabled by config");
                return;
            }
            manager.initialize();
            LOGGER.info("[SAI-VOICE] Voice chanting integration initialized");
        } catch (Throwable t) {
            LOGGER.error("[SAI-VOICE] Voice chanting integration failed during server start", t);
        }
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        VoiceChantManager manager = VoiceChantManager.getInstance();
        // These checks cost nothing per packet, so they run before any player lookup or decoding.
        if (!manager.isVoiceChantingEnabled() || !decoderAvailable || opusDecoder == null) {
            return;
        }

        VoicechatConnection senderConnection = event.getSenderConnection();
        if (senderConnection == null) return;

        // The API hands back a platform-neutral object, and only a ServerPlayer can carry the
        // sorcerer capability used below.
        Object playerObj = senderConnection.getPlayer().getPlayer();
        if (!(playerObj instanceof ServerPlayer player)) return;

        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) return;
        // A silenced or throat-damaged sorcerer's speech is never decoded, so it cannot trigger
        // chants.
        if (cap.hasSilenced() || cap.isThroatDamaged()) return;

        MicrophonePacket packet = event.getPacket();
        byte[] opusData = packet.getOpusEncodedData();
        if (opusData == null || opusData.length == 0) return;

        short[] pcm48k;
        try {
            // A player's first packet creates their decoder, and later packets reuse it. If
            // creation or decoding throws, only this packet is discarded.
            pcm48k = decodersBySender.computeIfAbsent(player.m_20148_(), sender -> api.createDecoder()).decode(opusData);
        } catch (Throwable ignored) {
            return;
        }

        if (pcm48k == null || pcm48k.length == 0) return;

        // Voice chat audio is 48kHz. Vosk expects 16kHz mono PCM16.
        byte[] pcmBytes = downsampleTo16kBytes(pcm48k);
        manager.feedAudio(player, pcmBytes);
    }

    /**
     * Keeps every third sample and does no filtering. Trailing samples that do not fill a group of
     * three are dropped, so 961 input samples give 320 output samples and 640 bytes. Each sample
     * is written low byte first.
     */
    private static byte[] downsampleTo16kBytes(short[] input48k) {
        int outputSamples = input48k.length / 3;
        byte[] bytes = new byte[outputSamples * 2];
        for (int i = 0; i < outputSamples; i++) {
            short sample = input48k[i * 3];
            int byteIndex = i * 2;
            bytes[byteIndex] = (byte) (sample & 0xFF);
            bytes[byteIndex + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        return bytes;
    }
}
