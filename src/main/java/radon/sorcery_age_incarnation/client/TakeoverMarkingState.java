/*
 * Tracks, per player UUID, when a takeover marking began fading in and which vessel UUID the
 * player is disguised as. applyState records or clears both entries, getAlpha turns the stored
 * start tick into an opacity that eases in over MARKING_FADE_TICKS ticks, and reset clears
 * everything.
 */
package radon.sorcery_age_incarnation.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class TakeoverMarkingState {
    public static final int MARKING_FADE_TICKS = 80;

    private static final Map<UUID, Long> TAKEOVER_START_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> DISGUISE_VESSEL_UUIDS = new ConcurrentHashMap<>();

    private TakeoverMarkingState() {
    }

    public static void applyState(UUID playerUUID, boolean controlling, int fadeProgressTicks, UUID disguiseVesselUUID) {
        if (playerUUID == null) {
            return;
        }

        if (!controlling) {
            TAKEOVER_START_TICKS.remove(playerUUID);
            DISGUISE_VESSEL_UUIDS.remove(playerUUID);
            return;
        }

        long currentTick = getCurrentClientTick();
        long progress = Math.max(0L, Math.min(MARKING_FADE_TICKS, fadeProgressTicks));
        // Backdates the start so the fade resumes where the sender left it: progress is first
        // clamped to 0..80, then at tick 1000 with progress 40 the start is 960.
        TAKEOVER_START_TICKS.put(playerUUID, currentTick - progress);
        if (disguiseVesselUUID == null) {
            DISGUISE_VESSEL_UUIDS.remove(playerUUID);
        } else {
            DISGUISE_VESSEL_UUIDS.put(playerUUID, disguiseVesselUUID);
        }
    }

    public static float getAlpha(UUID playerUUID, float partialTicks) {
        if (playerUUID == null) {
            return 0.0f;
        }

        Long startTick = TAKEOVER_START_TICKS.get(playerUUID);
        if (startTick == null) {
            return 0.0f;
        }

        float elapsed = (getCurrentClientTick() - startTick) + partialTicks;
        if (elapsed <= 0.0f) {
            return 0.0f;
        }
        if (elapsed >= MARKING_FADE_TICKS) {
            return 1.0f;
        }

        float progress = Math.max(0.0f, Math.min(1.0f, elapsed / MARKING_FADE_TICKS));
        // Squared progress eases in: at 40.5 elapsed ticks progress is about 0.506 and alpha about
        // 0.256.
        return progress * progress;
    }

    public static void reset() {
        TAKEOVER_START_TICKS.clear();
        DISGUISE_VESSEL_UUIDS.clear();
    }

    public static UUID getDisguiseVesselUUID(UUID playerUUID) {
        if (playerUUID == null) {
            return null;
        }
        return DISGUISE_VESSEL_UUIDS.get(playerUUID);
    }

    private static long getCurrentClientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            return minecraft.f_91073_.m_46467_();
        }
        // Falls back to 0 while f_91073_ is null, so start ticks recorded then are measured from
        // 0.
        return 0L;
    }
}
