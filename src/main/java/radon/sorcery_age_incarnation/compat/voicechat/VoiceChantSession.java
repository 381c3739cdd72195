/*
 * Turns one player's 16 kHz mono 16-bit PCM audio into chant phrases with a Vosk Recognizer.
 * feedAudio passes each chunk to the recognizer and hands the final or partial JSON result to
 * processRecognitionResult. That method skips words already seen earlier in the same utterance and
 * checks every run of up to five words ending at each new word against the allowed phrases and the
 * normalized-to-canonical map. Each canonical phrase is dispatched to ServerChantHandler.onChant
 * at most once per utterance. previousWords and emittedPhrasesThisUtterance are reset whenever a
 * final result arrives, and a recognizer failure marks the session invalid for good.
 */
package radon.sorcery_age_incarnation.compat.voicechat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Per-player speech recognition session using Vosk offline STT.
 * Outputs any complete matching chant phrase from each utterance, even when the utterance is longer than 1 word.
 */
public class VoiceChantSession {
    private static final Logger LOGGER = LogManager.getLogger("SAI-VoiceChantSession");

    // Standard audio: 16kHz, mono, 16-bit PCM
    private static final float SAMPLE_RATE = 16000f;

    private final UUID playerUUID;
    private final Recognizer recognizer;

    /**
     * Set at construction and at the start of every feedAudio call, including calls whose chunk
     * later fails; read only by getTimeSinceLastAudio.
     */
    private long lastAudioTimestamp;
    
    // Prevent immediate duplicate emissions from repeated partials in the same utterance
    private final java.util.Set<String> emittedPhrasesThisUtterance = new java.util.HashSet<>();

    // Track words from the previous recognition to extract only new words
    private java.util.List<String> previousWords = java.util.Collections.emptyList();

    /**
     * Cleared when building the recognizer or processing a chunk throws; nothing sets it back to
     * true.
     */
    private boolean valid = true;

    public boolean isValid() {
        return valid && recognizer != null;
    }

    /**
     * Feed PCM16 LE mono audio to the speech recognizer.
     * Emits any matched chant phrase from the latest utterance's new words.
     */
    public void feedAudio(ServerPlayer player, byte[] pcmBytes) {
        // Audio fed to an invalid session is dropped without touching the timestamp or any
        // per-utterance state.
        if (!isValid()) return;

        lastAudioTimestamp = System.currentTimeMillis();

        boolean hasResult;
        try {
            // A true return means Vosk has closed the utterance, so getResult gives final JSON;
            // otherwise only a partial result is read.
            hasResult = recognizer.acceptWaveForm(pcmBytes, pcmBytes.length);
        } catch (Throwable t) {
            valid = false;
            LOGGER.warn("[SAI-VOICE] Recognizer failed during audio processing for {}", playerUUID, t);
            return;
        }

        if (hasResult) {
            String result = recognizer.getResult();
            processRecognitionResult(player, result, true);
        } else {
            String partial = recognizer.getPartialResult();
            processRecognitionResult(player, partial, false);
        }
    }

    /**
     * Example: a previous partial of [domain, expansion] followed by [domain, expansion,
     * malevolent] gives a shared prefix of 2, so only runs ending at "malevolent" are tested. Each
     * run may still start inside the old prefix.
     */
    private void processRecognitionResult(ServerPlayer player, String jsonResult, boolean isFinal) {
        if (jsonResult == null || jsonResult.isEmpty()) {
            return;
        }

        try {
            JsonObject json = JsonParser.parseString(jsonResult).getAsJsonObject();

            String text = extractRecognizedText(json, isFinal);

            if (text == null || text.isEmpty()) {
                // An empty final result still ends the utterance, so the next utterance starts
                // with no remembered words or emitted phrases.
                if (isFinal) {
                    previousWords = java.util.Collections.emptyList();
                    emittedPhrasesThisUtterance.clear();
                }
                return;
            }

            // Trimming first keeps split from yielding a leading empty token, and the loop below
            // drops any empties that remain.
            String[] rawWords = text.toLowerCase().trim().split("\\s+");
            java.util.List<String> currentWords = new java.util.ArrayList<>(rawWords.length);
            for (String word : rawWords) {
                if (!word.isEmpty()) {
                    currentWords.add(word);
                }
            }

            if (currentWords.isEmpty()) {
                return;
            }

            // A run that normalizes to exactly this name is never treated as a chant.
            String normalizedPlayerName = normalizePhrase(player.m_36316_().getName());
            int commonPrefixLen = 0;
            int maxPrefixLen = Math.min(previousWords.size(), currentWords.size());
            while (commonPrefixLen < maxPrefixLen && previousWords.get(commonPrefixLen).equals(currentWords.get(commonPrefixLen))) {
                commonPrefixLen++;
            }

            java.util.List<String> newPhrases = new java.util.ArrayList<>();
            for (int endIndex = commonPrefixLen; endIndex < currentWords.size(); endIndex++) {
                // Runs are capped at five words and at the words available. At endIndex 1 only
                // lengths 2 and 1 are tried, longest first.
                int maxWordsForPhrase = Math.min(5, endIndex + 1);
                for (int len = maxWordsForPhrase; len >= 1; len--) {
                    int startIndex = endIndex - len + 1;
                    String phrase = String.join(" ", currentWords.subList(startIndex, endIndex + 1));
                    if (phrase.isEmpty()) {
                        continue;
                    }

                    String canonical = resolveCanonicalPhrase(phrase, normalizedPlayerName);
                    if (canonical == null) {
                        continue;
                    }

                    // Set.add returns false for a phrase already emitted in this utterance, so
                    // repeated partials do not fire it again.
                    if (emittedPhrasesThisUtterance.add(canonical)) {
                        newPhrases.add(canonical);
                    }
                }
            }

            // Dispatch chants on the main thread
            for (String phrase : newPhrases) {
                player.m_20194_().execute(() ->
                    radon.jujutsu_kaisen.chant.ServerChantHandler.onChant(player, phrase));
            }

            // Stored so the next partial of this utterance only scans words past the shared
            // prefix.
            previousWords = currentWords;

            if (isFinal) {
                // Utterance complete, reset for next one
                previousWords = java.util.Collections.emptyList();
                emittedPhrasesThisUtterance.clear();
            }

        } catch (Throwable e) {
            // A malformed or non-object JSON lands here and leaves previousWords and the emitted
            // set unchanged.
            LOGGER.warn("[SAI-VOICE] Failed parsing recognition JSON: {}", jsonResult, e);
        }
    }

    /**
     * Returns null when no phrases are allowed, when the phrase normalizes to nothing, or when it
     * equals the player's name. Otherwise the canonical map is checked before the allowed set, so
     * a mapped form wins over a plain match.
     */
    private String resolveCanonicalPhrase(String phrase, String normalizedPlayerName) {
        if (allowedPhrases.isEmpty()) return null;

        String normalized = normalizePhrase(phrase);
        if (normalized.isEmpty()) return null;

        if (!normalizedPlayerName.isEmpty() && normalized.equals(normalizedPlayerName)) {
            return null;
        }

        String canonical = normalizedToCanonical.get(normalized);
        if (canonical != null && !canonical.isEmpty()) {
            return canonical;
        }

        if (allowedPhrases.contains(normalized)) {
            return normalized;
        }

        return null;
    }

    private final Set<String> allowedPhrases;
    private final Map<String, String> normalizedToCanonical;

    /**
     * A non-empty grammar string is passed to Vosk to limit what it can recognize.
     * setPartialWords(true) makes partial JSON carry the partial_result word objects read by
     * extractRecognizedText.
     */
    public VoiceChantSession(UUID playerUUID, Model model, String grammar, Set<String> allowedPhrases,
                             Map<String, String> normalizedToCanonical) {
        this.playerUUID = playerUUID;
        this.allowedPhrases = allowedPhrases == null ? Collections.emptySet() : allowedPhrases;
        this.normalizedToCanonical = normalizedToCanonical == null ? Collections.emptyMap() : normalizedToCanonical;

        Recognizer rec = null;
        try {
            if (grammar != null && !grammar.isEmpty()) {
                rec = new Recognizer(model, SAMPLE_RATE, grammar);
            } else {
                rec = new Recognizer(model, SAMPLE_RATE);
            }
            rec.setPartialWords(true);
        } catch (Throwable e) {
            LOGGER.error("[SAI-VOICE] Failed to create recognizer for {}: {}", playerUUID, e.getMessage(), e);
            // The recognizer stays null here, so isValid is false even without this flag.
            valid = false;
        }
        this.recognizer = rec;

        this.lastAudioTimestamp = System.currentTimeMillis();
    }

    /**
     * Example: "Domain-Expansion!" becomes "domain-expansion!", then "domain expansion " after the
     * symbol replacement, and finally "domain expansion". Null gives "".
     */
    static String normalizePhrase(String phrase) {
        if (phrase == null) return "";
        return phrase
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9\\s]", " ")
            .trim()
            .replaceAll("\\s+", " ");
    }

    /**
     * Final results read "text". Partial results join the "word" fields of partial_result, falling
     * back to "partial" when that array is missing or yields no words. A missing field gives null.
     */
    private String extractRecognizedText(JsonObject json, boolean isFinal) {
        if (isFinal) {
            JsonElement textElement = json.get("text");
            return textElement == null ? null : textElement.getAsString();
        }

        JsonElement partialWordsElement = json.get("partial_result");
        if (partialWordsElement != null && partialWordsElement.isJsonArray()) {
            java.util.List<String> words = new java.util.ArrayList<>();
            partialWordsElement.getAsJsonArray().forEach(element -> {
                if (element != null && element.isJsonObject()) {
                    JsonElement wordElement = element.getAsJsonObject().get("word");
                    if (wordElement != null) {
                        String word = wordElement.getAsString();
                        if (!word.isEmpty()) {
                            words.add(word);
                        }
                    }
                }
            });

            if (!words.isEmpty()) {
                return String.join(" ", words);
            }
        }

        JsonElement partialElement = json.get("partial");
        return partialElement == null ? null : partialElement.getAsString();
    }

    /**
     * Milliseconds since the last fed chunk, or since construction if none has arrived.
     */
    public long getTimeSinceLastAudio() {
        return System.currentTimeMillis() - lastAudioTimestamp;
    }

    /**
     * Errors while freeing the recognizer are logged and not rethrown.
     */
    public void close() {
        try {
            if (recognizer != null) {
                recognizer.close();
            }
        } catch (Throwable e) {
            LOGGER.warn("[SAI-VOICE] Error closing session for {}", playerUUID, e);
        }
    }
}
