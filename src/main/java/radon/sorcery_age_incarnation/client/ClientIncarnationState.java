/*
 * Holds the client's copy of incarnation values as static fields, so the whole client process
 * shares one set. ClientIncarnationSyncHandler.applyState writes most fields in one pass, the
 * getters read them, and reset puts every field back to its starting value. Integer setters clamp
 * their input, so stored counts and ticks stay non-negative and the default fragment count stays
 * between 2 and 20.
 */
package radon.sorcery_age_incarnation.client;

import java.util.UUID;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;

public final class ClientIncarnationState {
    private static boolean incarnated;
    private static UUID vesselUUID;
    private static boolean enchainPactAccepted;
    private static boolean offlinePossessing;
    private static boolean usingVesselTechnique;
    private static CursedTechnique activeVesselTechnique;
    private static int takeoverRemainingTicks;
    private static boolean forcedTakeoverEnabled;
    /**
     * Starts at 20, the top of the range enforced by setDefaultIncarnationFragments, and reset
     * restores the same 20 rather than 0.
     */
    private static int defaultIncarnationFragments = 20;
    private static boolean playerFragmentChoiceEnabled;
    private static boolean progressionGuiEnabled;
    private static int availableShrineCount;
    private static boolean innateSeveranceReady;
    private static int testFragmentCount;

    private ClientIncarnationState() {
    }

    /**
     * Must mirror the field initialisers: every field returns to its declared starting value,
     * including 20 for the default fragment count.
     */
    public static void reset() {
        incarnated = false;
        vesselUUID = null;
        enchainPactAccepted = false;
        offlinePossessing = false;
        usingVesselTechnique = false;
        activeVesselTechnique = null;
        takeoverRemainingTicks = 0;
        forcedTakeoverEnabled = false;
        defaultIncarnationFragments = 20;
        playerFragmentChoiceEnabled = false;
        progressionGuiEnabled = false;
        availableShrineCount = 0;
        innateSeveranceReady = false;
        testFragmentCount = 0;
    }

    public static boolean isIncarnated() {
        return incarnated;
    }

    public static void setIncarnated(boolean value) {
        incarnated = value;
    }

    public static UUID getVesselUUID() {
        return vesselUUID;
    }

    public static void setVesselUUID(UUID uuid) {
        vesselUUID = uuid;
    }

    public static boolean isEnchainPactAccepted() {
        return enchainPactAccepted;
    }

    public static void setEnchainPactAccepted(boolean value) {
        enchainPactAccepted = value;
    }

    public static boolean isOfflinePossessing() {
        return offlinePossessing;
    }

    public static void setOfflinePossessing(boolean value) {
        offlinePossessing = value;
    }

    public static boolean isUsingVesselTechnique() {
        return usingVesselTechnique;
    }

    public static void setUsingVesselTechnique(boolean value) {
        usingVesselTechnique = value;
    }

    public static CursedTechnique getActiveVesselTechnique() {
        return activeVesselTechnique;
    }

    public static void setActiveVesselTechnique(CursedTechnique value) {
        activeVesselTechnique = value;
    }

    public static int getTakeoverRemainingTicks() {
        return Math.max(0, takeoverRemainingTicks);
    }

    public static void setTakeoverRemainingTicks(int value) {
        // Negative input such as -10 is stored as 0, so the decrement below never sees a negative
        // count.
        takeoverRemainingTicks = Math.max(0, value);
    }

    /**
     * Counts down by one per call and stops at zero: 2 becomes 1, then 0, and further calls leave
     * it at 0.
     */
    public static void decrementTakeoverRemainingTicks() {
        if (takeoverRemainingTicks > 0) {
            takeoverRemainingTicks--;
        }
    }

    public static boolean isForcedTakeoverEnabled() {
        return forcedTakeoverEnabled;
    }

    public static void setForcedTakeoverEnabled(boolean value) {
        forcedTakeoverEnabled = value;
    }

    public static int getDefaultIncarnationFragments() {
        return defaultIncarnationFragments;
    }

    public static void setDefaultIncarnationFragments(int value) {
        // Clamps to 2..20: an input of 1 is stored as 2, 35 as 20, and 10 unchanged.
        defaultIncarnationFragments = Math.max(2, Math.min(20, value));
    }

    public static boolean isPlayerFragmentChoiceEnabled() {
        return playerFragmentChoiceEnabled;
    }

    public static void setPlayerFragmentChoiceEnabled(boolean value) {
        playerFragmentChoiceEnabled = value;
    }

    public static boolean isProgressionGuiEnabled() {
        return progressionGuiEnabled;
    }

    public static void setProgressionGuiEnabled(boolean value) {
        progressionGuiEnabled = value;
    }

    public static int getAvailableShrineCount() {
        return Math.max(0, availableShrineCount);
    }

    public static void setAvailableShrineCount(int value) {
        // Negative counts are stored as 0, for example -3 becomes 0.
        availableShrineCount = Math.max(0, value);
    }

    public static boolean isInnateSeveranceReady() {
        return innateSeveranceReady;
    }

    public static void setInnateSeveranceReady(boolean value) {
        innateSeveranceReady = value;
    }

    public static int getTestFragmentCount() {
        return testFragmentCount;
    }

    public static void setTestFragmentCount(int value) {
        // Same floor at zero; unlike the other values, applyState does not set this one.
        testFragmentCount = Math.max(0, value);
    }
}
