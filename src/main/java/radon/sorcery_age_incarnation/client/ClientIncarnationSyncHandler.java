/*
 * Applies a full snapshot of incarnation values on the client in two stages. Every value first
 * goes into ClientIncarnationState, whose setters clamp the counts and ticks; then, only if a
 * local player exists, six of the values are also written onto that player through
 * IncarnationDataUtil. Because the first stage runs before the player check, the static state
 * stays current even when no player is present.
 */
package radon.sorcery_age_incarnation.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public final class ClientIncarnationSyncHandler {
    private ClientIncarnationSyncHandler() {
    }

    public static void applyState(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                  boolean offlinePossessing, int defaultIncarnationFragments,
                                  boolean playerFragmentChoiceEnabled, boolean usingVesselTechnique,
                                  CursedTechnique activeVesselTechnique, int takeoverRemainingTicks,
                                  boolean forcedTakeoverEnabled, int availableShrineCount,
                                  boolean progressionGuiEnabled,
                                  boolean innateSeveranceReady) {
        ClientIncarnationState.setIncarnated(incarnated);
        ClientIncarnationState.setVesselUUID(vesselUUID);
        ClientIncarnationState.setEnchainPactAccepted(enchainPactAccepted);
        ClientIncarnationState.setOfflinePossessing(offlinePossessing);
        // Clamped by the setter, so an incoming 0 is stored as 2, while IncarnationDataUtil
        // receives no fragment count at all.
        ClientIncarnationState.setDefaultIncarnationFragments(defaultIncarnationFragments);
        ClientIncarnationState.setPlayerFragmentChoiceEnabled(playerFragmentChoiceEnabled);
        ClientIncarnationState.setUsingVesselTechnique(usingVesselTechnique);
        ClientIncarnationState.setActiveVesselTechnique(activeVesselTechnique);
        ClientIncarnationState.setTakeoverRemainingTicks(takeoverRemainingTicks);
        ClientIncarnationState.setForcedTakeoverEnabled(forcedTakeoverEnabled);
        ClientIncarnationState.setAvailableShrineCount(availableShrineCount);
        ClientIncarnationState.setProgressionGuiEnabled(progressionGuiEnabled);
        ClientIncarnationState.setInnateSeveranceReady(innateSeveranceReady);

        // With no local player the per-player copy is skipped; the static state written above is
        // kept.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        IncarnationDataUtil.setIncarnatedSoul(player, incarnated);
        IncarnationDataUtil.setVesselUUID(player, vesselUUID);
        IncarnationDataUtil.setEnchainPactAccepted(player, enchainPactAccepted);
        IncarnationDataUtil.setOfflinePossessing(player, offlinePossessing);
        IncarnationDataUtil.setUsingVesselTechnique(player, usingVesselTechnique);
        // The active vessel technique is stored on the player through the offline vessel technique
        // setter.
        IncarnationDataUtil.setOfflineVesselTechnique(player, activeVesselTechnique);
    }
}
