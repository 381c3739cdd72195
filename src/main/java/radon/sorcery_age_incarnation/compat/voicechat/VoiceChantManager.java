/*
 * Runs server-side speech recognition for spoken ability chants. It loads a Vosk model once, keeps
 * one VoiceChantSession per speaking player, and forwards to each session the 16 kHz audio the
 * voice chat plugin feeds in. The model directory comes from config and is searched for in several
 * server folders; if absent, it is extracted from the mod's bundled resources. Each new session
 * gets a grammar built from the player's sorcerer data. A server tick handler closes quiet
 * sessions, and any failure shuts everything down and keeps recognition off until shutdown runs
 * again.
 */
package radon.sorcery_age_incarnation.compat.voicechat;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.sorcery_age_incarnation.config.ConfigHolder;

/**
 * Manages voice recognition for voice chanting using Vosk.
 * Processes audio from voice chat and matches it against ability chants.
 */
public class VoiceChantManager {
    
    private static final Logger LOGGER = LogManager.getLogger("SAI-VoiceChantManager");
    /**
     * Created lazily by getInstance. The plugin's handlers and the tick handler all reach this
     * same instance.
     */
    private static VoiceChantManager INSTANCE;

        /**
         * Paths copied one by one when the bundled model is extracted. Completeness is judged
         * afterwards by only three of them, in isModelDirectoryComplete.
         */
        private static final String[] MODEL_FILES = {
            "README",
            "am/final.mdl",
            "conf/mfcc.conf",
            "conf/model.conf",
            "graph/Gr.fst",
            "graph/HCLr.fst",
            "graph/disambig_tid.int",
            "graph/phones/word_boundary.int",
            "ivector/final.dubm",
            "ivector/final.ie",
            "ivector/final.mat",
            "ivector/global_cmvn.stats",
            "ivector/online_cmvn.conf",
            "ivector/splice.conf"
        };
    
    private Model voskModel;
    /**
     * modelLoaded gates feedAudio and tick. modelLoadAttempted lets initialize run at most once
     * until shutdown clears it. disabledByRuntimeFailure forces isVoiceChantingEnabled to false.
     */
    private boolean modelLoaded;
    private boolean modelLoadAttempted;
    private boolean disabledByRuntimeFailure;
    
    // Active recognition sessions per player
    private final Map<UUID, VoiceChantSession> activeSessions = new ConcurrentHashMap<>();

    /**
     * grammarJson is the Vosk phrase list. allowedPhrases holds the normalized full phrases a
     * session may accept. normalizedToCanonical maps each phrase to the lowercased, trimmed
     * original chant that first produced it.
     */
    private record GrammarData(String grammarJson,
                               Set<String> allowedPhrases,
                               Map<String, String> normalizedToCanonical) {
    }
    
    private VoiceChantManager() {
    }
    
    public static VoiceChantManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VoiceChantManager();
        }
        return INSTANCE;
    }
    
    /**
     * Initialize the Vosk model for speech recognition
     */
    public void initialize() {
        if (modelLoadAttempted) {
            return;
        }
        modelLoadAttempted = true;

        if (!isVoiceChantingEnabled()) {
            LOGGER.info("[SAI-VOICE] Voice chanting disabled in common/server config");
            return;
        }

        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
        } catch (Throwable t) {
            disableAfterFailure("setting Vosk log level", t);
            return;
        }
        
        // Get model path from config with bundled fallback extraction.
        File modelDir = findModelDirectory(ConfigHolder.SERVER.voskModelPath.get());
        
        // findModelDirectory can return a plain file that merely exists at the path. In that case
        // only a warning is logged, modelLoaded stays false, and feedAudio ignores all audio.
        if (modelDir != null && modelDir.exists() && modelDir.isDirectory()) {
            try {
                voskModel = new Model(modelDir.getAbsolutePath());
                modelLoaded = true;
                disabledByRuntimeFailure = false;
                LOGGER.info("[SAI-VOICE] Vosk model loaded: {}", modelDir.getAbsolutePath());
            } catch (Throwable t) {
                disableAfterFailure("loading Vosk model", t);
            }
        } else {
            LOGGER.warn("[SAI-VOICE] Vosk model directory not found: {}", ConfigHolder.SERVER.voskModelPath.get());
        }
    }

    public boolean isVoiceChantingEnabled() {
        // All three conditions are read on every call: no earlier runtime failure, the common
        // startup toggle, and the server toggle.
        return !disabledByRuntimeFailure
            && ConfigHolder.COMMON.voiceChantingStartupEnabled.get()
            && ConfigHolder.SERVER.enableVoiceChanting.get();
    }
    
    private File findModelDirectory(String modelPath) {
        if (modelPath == null || modelPath.isBlank()) {
            modelPath = "vosk-model-small-en-us-0.15";
        }

        // Try the configured path directly first.
        File direct = new File(modelPath);
        // A relative path resolves against the process working directory. The existence test
        // accepts files as well as directories.
        if (direct.exists()) {
            return direct;
        }

        // These are tried in list order and the first existing one wins: the game directory, the
        // Forge config directory, game/config, then game/serverconfig.
        List<Path> candidates = new ArrayList<>();
        candidates.add(FMLPaths.GAMEDIR.get().resolve(modelPath));
        candidates.add(FMLPaths.CONFIGDIR.get().resolve(modelPath));
        candidates.add(FMLPaths.GAMEDIR.get().resolve("config").resolve(modelPath));
        candidates.add(FMLPaths.GAMEDIR.get().resolve("serverconfig").resolve(modelPath));

        for (Path candidate : candidates) {
            File file = candidate.toFile();
            if (file.exists()) {
                return file;
            }
        }

        // Final fallback for default server runtime layout.
        File configRelative = new File("config/" + modelPath);
        if (configRelative.exists()) {
            return configRelative;
        }
        File rootRelative = new File("./" + modelPath);
        if (rootRelative.exists()) {
            return rootRelative;
        }

        // Auto-install bundled model from jar resources if missing.
        File extracted = extractBundledModelIfPresent(modelPath);
        if (extracted != null && extracted.exists()) {
            return extracted;
        }

        return null;
    }

    private File extractBundledModelIfPresent(String modelPath) {
        Path targetRoot = FMLPaths.GAMEDIR.get()
                .resolve("config")
                .resolve("sorcery_age_incarnation")
                .resolve(modelPath);

        // An earlier extraction that still holds the three key files is reused without copying. On
        // later starts the search above misses this folder, so the model is found here instead.
        if (isModelDirectoryComplete(targetRoot)) {
            return targetRoot.toFile();
        }

        String[] resourceRoots = new String[]{
                "assets/sorcery_age_incarnation/vosk-model/"
        };

        for (String resourceRoot : resourceRoots) {
            if (copyModelFromResourceRoot(resourceRoot, targetRoot)) {
                LOGGER.info("[SAI-VOICE] Extracted bundled Vosk model to {}", targetRoot.toAbsolutePath());
                return targetRoot.toFile();
            }
        }
        return null;
    }

    private boolean copyModelFromResourceRoot(String resourceRoot, Path targetRoot) {
        try {
            // Probing conf/model.conf first rejects a root with no bundled model before any
            // directory is created.
            if (VoiceChantManager.class.getClassLoader().getResource(resourceRoot + "conf/model.conf") == null) {
                return false;
            }
            for (String relativeFile : MODEL_FILES) {
                Path output = targetRoot.resolve(relativeFile);
                Files.createDirectories(output.getParent());
                try (InputStream in = VoiceChantManager.class.getClassLoader().getResourceAsStream(resourceRoot + relativeFile)) {
                    if (in == null) {
                        LOGGER.warn("[SAI-VOICE] Missing bundled model file: {}{}", resourceRoot, relativeFile);
                        return false;
                    }
                    // REPLACE_EXISTING lets a rerun overwrite files left by an earlier, incomplete
                    // extraction.
                    Files.copy(in, output, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return isModelDirectoryComplete(targetRoot);
        } catch (Throwable e) {
            LOGGER.warn("[SAI-VOICE] Failed extracting bundled Vosk model from {}", resourceRoot, e);
            return false;
        }
    }

    private boolean isModelDirectoryComplete(Path modelPath) {
        return Files.isDirectory(modelPath)
                && Files.isRegularFile(modelPath.resolve("conf/model.conf"))
                && Files.isRegularFile(modelPath.resolve("am/final.mdl"))
                && Files.isRegularFile(modelPath.resolve("graph/HCLr.fst"));
    }
    
    /**
     * Feed audio data for recognition
     */
    public void feedAudio(ServerPlayer player, byte[] pcmBytes) {
        if (!modelLoaded || !isVoiceChantingEnabled()) {
            return;
        }
        
        UUID uuid = player.m_20148_();
        int maxSessions = ConfigHolder.SERVER.maxConcurrentVoiceSessions.get();
        // The cap only refuses new speakers. A player who already has a session keeps being fed
        // even when the map is full, and a cap of 0 means no session is ever created.
        if (!activeSessions.containsKey(uuid) && activeSessions.size() >= maxSessions) {
            return;
        }

        VoiceChantSession session = activeSessions.get(uuid);
        
        // Create new session if needed
        if (session == null) {
            try {
                GrammarData grammarData = buildGrammarForPlayer(player);
                // A player with no usable chants gets no session, so their grammar is rebuilt on
                // each packet. Once a session exists, its grammar stays fixed until the session is
                // closed.
                if (grammarData.allowedPhrases().isEmpty()) {
                    return;
                }
                session = new VoiceChantSession(
                    uuid,
                    voskModel,
                    grammarData.grammarJson(),
                    grammarData.allowedPhrases(),
                    grammarData.normalizedToCanonical()
                );
                activeSessions.put(uuid, session);
            } catch (Throwable t) {
                // Any failure here disables recognition for the whole server, not just for this
                // player.
                disableAfterFailure("creating voice chant session", t);
                return;
            }
        }
        
        // The packet that finds a session invalid is discarded, and the player's next packet
        // builds a fresh session.
        if (!session.isValid()) {
            activeSessions.remove(uuid);
            session.close();
            return;
        }

        try {
            session.feedAudio(player, pcmBytes);
        } catch (Throwable t) {
            // The session is removed before it is closed, so no later call can feed a closed
            // session.
            activeSessions.remove(uuid);
            session.close();
            disableAfterFailure("processing voice chant audio", t);
        }
    }
    
    /**
     * Build a grammar of valid chants for the player
     */
    private GrammarData buildGrammarForPlayer(ServerPlayer player) {
        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return new GrammarData(null, Collections.emptySet(), Collections.emptyMap());
        }
        
        Set<String> allowedPhrases = new LinkedHashSet<>();
        Map<String, String> normalizedToCanonical = new HashMap<>();

        // General first chants are added first. Because of the LinkedHashSet order and
        // putIfAbsent, they win over ability chants that normalize to the same phrase.
        addNormalizedPhrases(allowedPhrases, normalizedToCanonical, cap.getFirstChants());

        // Collect all valid chants into grammar
        for (Ability ability : cap.getToggled()) {
            Set<String> abilityChants = cap.getFirstChants(ability);
            addNormalizedPhrases(allowedPhrases, normalizedToCanonical, abilityChants);
        }
        for (Ability ability : JJKAbilities.getAbilities(player)) {
            Set<String> abilityChants = cap.getFirstChants(ability);
            addNormalizedPhrases(allowedPhrases, normalizedToCanonical, abilityChants);
        }
        
        if (allowedPhrases.isEmpty()) {
            return new GrammarData(null, Collections.emptySet(), Collections.emptyMap());
        }

        // The grammar lists every full phrase followed by each distinct word from those phrases.
        // For example, allowed {"open gate"} becomes ["open gate", "open", "gate", "[unk]"], while
        // allowedPhrases keeps only "open gate".
        Set<String> grammarPhrases = new LinkedHashSet<>(allowedPhrases);
        addIndividualWordsFromPhrases(grammarPhrases, allowedPhrases);

        // Build Vosk grammar format
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String chant : grammarPhrases) {
            if (!first) sb.append(", ");
            // Embedded double quotes are escaped with a backslash before each phrase is wrapped in
            // quotes.
            sb.append("\"").append(chant.replace("\"", "\\\"")).append("\"");
            first = false;
        }
        if (first) {
            return new GrammarData(null, Collections.unmodifiableSet(allowedPhrases), Collections.unmodifiableMap(normalizedToCanonical));
        }
        // The "[unk]" entry gives the recognizer a label for speech outside the list instead of
        // forcing that speech onto a chant.
        sb.append(", \"[unk]\"]");
        return new GrammarData(sb.toString(), Collections.unmodifiableSet(allowedPhrases), Collections.unmodifiableMap(normalizedToCanonical));
    }

    private void addNormalizedPhrases(Set<String> target,
                                      Map<String, String> normalizedToCanonical,
                                      Set<String> chants) {
        if (chants == null || chants.isEmpty()) return;
        for (String chant : chants) {
            if (chant == null) continue;
            // Chants that normalize to an empty string are skipped.
            String normalized = VoiceChantSession.normalizePhrase(chant);
            if (normalized.isEmpty()) continue;
            target.add(normalized);
            normalizedToCanonical.putIfAbsent(normalized, chant.toLowerCase().trim());
        }
    }

    private void addIndividualWordsFromPhrases(Set<String> wordsOut, Set<String> phrases) {
        for (String normalized : phrases) {
            // Splitting on whitespace runs can yield an empty first token when a phrase starts
            // with a space, and that token is skipped.
            String[] parts = normalized.split("\\s+");
            for (String part : parts) {
                if (!part.isEmpty()) {
                    wordsOut.add(part);
                }
            }
        }
    }
    
    /**
     * Periodic tick to clean up old sessions
     */
    public void tick() {
        if (!modelLoaded || !isVoiceChantingEnabled()) {
            return;
        }
        
        // The config value is multiplied by 50, the milliseconds in one server tick at 20 ticks
        // per second. For example, 40 becomes 2000 and is compared with each session's time since
        // its last audio.
        long silenceTimeout = ConfigHolder.SERVER.voiceChantSilenceTimeout.get() * 50L;
        
        Iterator<Map.Entry<UUID, VoiceChantSession>> iter = activeSessions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, VoiceChantSession> entry = iter.next();
            VoiceChantSession session = entry.getValue();
            
            if (session.getTimeSinceLastAudio() > silenceTimeout) {
                session.close();
                // Removing through the iterator of the ConcurrentHashMap view is allowed and does
                // not disturb the loop.
                iter.remove();
            }
        }
    }
    
    /**
     * Shutdown and cleanup
     */
    public void shutdown() {
        for (VoiceChantSession session : activeSessions.values()) {
            try {
                // Each close is guarded on its own so that one failing session does not stop the
                // rest from closing.
                session.close();
            } catch (Throwable t) {
                LOGGER.warn("[SAI-VOICE] Error closing voice chant session", t);
            }
        }
        activeSessions.clear();
        
        if (voskModel != null) {
            try {
                voskModel.close();
            } catch (Throwable t) {
                LOGGER.warn("[SAI-VOICE] Error closing Vosk model", t);
            }
            voskModel = null;
        }
        // Clearing all three flags lets a later initialize load the model again.
        modelLoaded = false;
        modelLoadAttempted = false;
        disabledByRuntimeFailure = false;
    }

    private void disableAfterFailure(String stage, Throwable t) {
        disabledByRuntimeFailure = true;
        modelLoaded = false;
        LOGGER.error("[SAI-VOICE] Disabling voice chanting after failure while {}", stage, t);
        // shutdown clears modelLoadAttempted and disabledByRuntimeFailure. Both are set again
        // afterwards so initialize does not retry and isVoiceChantingEnabled stays false.
        shutdown();
        modelLoadAttempted = true;
        disabledByRuntimeFailure = true;
    }
    
    /**
     * Forge event handler
     */
    @Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class VoiceChantManagerEvents {
        /**
         * A single static counter shared by every server tick event.
         */
        private static int tickCounter = 0;
        
        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Only the END phase is counted, so the counter advances once per server tick.
            if (event.phase != TickEvent.Phase.END) return;
            // Nothing is done unless the voicechat mod is loaded, since only its plugin feeds
            // audio in.
            if (!ModList.get().isLoaded("voicechat")) return;
            
            tickCounter++;
            if (tickCounter >= 20) { // Once per second
                tickCounter = 0;
                VoiceChantManager.getInstance().tick();
            }
        }
    }
}
