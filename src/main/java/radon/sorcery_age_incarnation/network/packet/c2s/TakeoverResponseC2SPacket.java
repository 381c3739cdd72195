/*
 * Handles a player's yes/no reply to a body takeover between a vessel and the incarnated soul
 * bound to it. It also holds the static routines that start and end such a takeover. The handler
 * accepts a reply from either member of the pair, but only when the other member's
 * pending-takeover UUID names the sender; it then calls applyTakeover with the roles sorted out.
 * applyTakeover and revertTakeover mirror each other: each captures a pose from one player, moves
 * inventory, health, trait and technique state across, and hands the pose and a GameType to both
 * players. Each then pushes incarnation state and marking visuals to clients, and the visual
 * helpers can replay active takeovers to one recipient.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.event.IncarnationLifecycleEventHandler;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverVisualStateS2CPacket;
import radon.sorcery_age_incarnation.util.CapabilityCompat;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.util.IncarnationTechniqueStateSyncUtil;
import radon.sorcery_age_incarnation.util.PlayerReviveCompat;

/**
 * Only the two fields travel over the network; everything else is static logic used by handle and
 * exposed for callers outside this class.
 */
public class TakeoverResponseC2SPacket {
    /**
     * False means a decline, which clears the pending takeover UUID on both players and changes
     * nothing else.
     */
    private final boolean accepted;
    private final UUID otherPlayerUUID;
    /**
     * Fragment counts are mapped onto a 1..20 baseline scale whose midpoint is 15, independent of
     * how many fragments the soul really has.
     */
    private static final double BASELINE_MAX_FRAGMENTS = 20.0;
    private static final double BASELINE_MIDPOINT_FRAGMENTS = 15.0;
    private static final double BASELINE_MIN_FRAGMENTS = 1.0;
    /**
     * Duration curve: 60 s at baseline 1, 180 s at baseline 15, then 30 s more per baseline
     * fragment, so baseline 20 gives 180 + 5 * 30 = 330 s, or 6600 ticks.
     */
    private static final double MIN_TAKEOVER_SECONDS = 60.0;
    private static final double MIDPOINT_TAKEOVER_SECONDS = 180.0;
    private static final double EXTRA_SECONDS_PER_FRAGMENT = 30.0;
    private static final double TICKS_PER_SECOND = 20.0;
    /**
     * A vessel at or below 25% of max health regains max(2, 10% of max) before health is shared;
     * with max 20 the threshold is 5 and the recovery is 2, so 4 becomes 6.
     */
    private static final float LOW_HEALTH_THRESHOLD_RATIO = 0.25F;
    private static final float LOW_HEALTH_RECOVERY_RATIO = 0.1F;
    private static final float MIN_LOW_HEALTH_RECOVERY = 2.0F;
    /**
     * Upper bound for the fade progress sent in visual packets and for elapsed ticks since
     * takeover start.
     */
    private static final int MARKING_FADE_TICKS = 80;
    /**
     * 12000 ticks is 600 seconds at 20 ticks per second.
     */
    private static final long FORCE_TAKEOVER_COOLDOWN_TICKS = 12000L;

    public TakeoverResponseC2SPacket(boolean accepted, UUID otherPlayerUUID) {
        this.accepted = accepted;
        this.otherPlayerUUID = otherPlayerUUID;
    }

    /**
     * Read order must match encode: the boolean first, then the UUID.
     */
    public TakeoverResponseC2SPacket(FriendlyByteBuf buf) {
        this.accepted = buf.readBoolean();
        this.otherPlayerUUID = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.accepted);
        buf.m_130077_(this.otherPlayerUUID);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The work is queued rather than run inline, and the packet is marked handled straight
        // away whether or not the queued work later returns early.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null || sender.m_20194_() == null) return;

            ServerPlayer otherPlayer = sender.m_20194_().m_6846_().m_11259_(otherPlayerUUID);
            if (otherPlayer == null) return;

            if (!accepted) {
                IncarnationDataUtil.setPendingTakeoverUUID(sender, null);
                IncarnationDataUtil.setPendingTakeoverUUID(otherPlayer, null);
                return;
            }

            // Sender is the vessel: otherPlayer must be an incarnated soul whose stored vessel
            // UUID is the sender.
            if (IncarnationDataUtil.isIncarnatedSoul(otherPlayer) && sender.m_20148_().equals(IncarnationDataUtil.getVesselUUID(otherPlayer))) {
                // The sender's pending UUID must name otherPlayer, so an accept nobody asked for
                // does nothing; the pending value is cleared before the takeover runs.
                if (!otherPlayer.m_20148_().equals(IncarnationDataUtil.getPendingTakeoverUUID(sender))) return;
                IncarnationDataUtil.setPendingTakeoverUUID(sender, null);
                applyTakeover(sender, otherPlayer);
                return;
            }

            // Mirrored case where the sender is the soul, so the pending UUID is read from and
            // cleared on the vessel. If neither case matches, an accept leaves all pending values
            // untouched.
            if (IncarnationDataUtil.isIncarnatedSoul(sender) && otherPlayer.m_20148_().equals(IncarnationDataUtil.getVesselUUID(sender))) {
                if (!sender.m_20148_().equals(IncarnationDataUtil.getPendingTakeoverUUID(otherPlayer))) return;
                IncarnationDataUtil.setPendingTakeoverUUID(otherPlayer, null);
                applyTakeover(otherPlayer, sender);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Guards run in order; the dead, downed and locked checks message the incarnated player in
     * yellow, while an already controlled vessel returns silently, so a repeated accept cannot
     * apply a second takeover.
     */
    public static void applyTakeover(ServerPlayer vessel, ServerPlayer incarnated) {
        if (vessel == null || incarnated == null || vessel.m_20194_() == null) return;
        if (!vessel.m_6084_()) {
            incarnated.m_213846_(Component.m_237113_("Your vessel is not alive.").m_130940_(ChatFormatting.YELLOW));
            return;
        }
        if (PlayerReviveCompat.isLoaded() && PlayerReviveCompat.isPlayerDowned(vessel)) {
            incarnated.m_213846_(Component.m_237113_(
                            "Takeover is locked while your vessel is downed. Wait for recovery or death resolution.")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }
        if (IncarnationDataUtil.isBeingControlled(vessel)) return;
        if (IncarnationLifecycleEventHandler.isVesselTakeoverLocked(vessel)) {
            if (incarnated != null) {
                incarnated.m_213846_(Component.m_237113_(
                                "Takeover is locked while your vessel is downed. Wait for recovery or death resolution.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
            return;
        }
        // Respawn bookkeeping for the pair is cleared before any takeover state is written.
        IncarnationLifecycleEventHandler.clearTakeoverRespawnState(vessel, incarnated);

        // The vessel's pose is captured before anything changes so that both players are later
        // handed the same coordinates and rotations.
        double x = vessel.m_20185_();
        double y = vessel.m_20186_();
        double z = vessel.m_20189_();
        float yRot = vessel.m_146908_();
        float xRot = vessel.m_146909_();
        IncarnationDataUtil.setBeingControlled(vessel, true);
        IncarnationDataUtil.setControllerUUID(vessel, incarnated.m_20148_());
        // The start tick comes from the vessel's level time and is read back by
        // getMarkingFadeProgressTicks to work out elapsed fade ticks.
        IncarnationDataUtil.setTakeoverStartTick(vessel, vessel.m_9236_().m_46467_());
        IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
        // This consent path resets the forced flag, so a later revert applies no cooldown unless
        // the flag is set again elsewhere.
        IncarnationDataUtil.setForcedTakeoverActive(vessel, false);
        // State moves before the GameType swap: energy is capped, health is linked, traits and
        // technique data are copied, and then the vessel's inventory moves to the incarnated
        // player.
        applyFragmentScaling(vessel, incarnated);
        synchronizeTakeoverHealth(vessel, incarnated);
        inheritVesselTraits(vessel, incarnated);
        syncVesselTechniqueState(vessel, incarnated);
        transferInventory(vessel, incarnated);
        incarnated.m_8999_(vessel.m_284548_(), x, y, z, yRot, xRot);
        incarnated.m_143403_(GameType.SURVIVAL);
        // Both players receive the incarnated player as the m_9213_ argument, and the vessel is
        // switched to SPECTATOR after the incarnated player takes SURVIVAL.
        incarnated.m_9213_(incarnated);
        vessel.m_8999_(vessel.m_284548_(), x, y, z, yRot, xRot);
        vessel.m_143403_(GameType.SPECTATOR);
        vessel.m_9213_(incarnated);
        syncIncarnatedState(incarnated);
        // Fade progress 0 starts the marking fade from the beginning for every recipient.
        broadcastTakeoverVisualState(incarnated, true, 0);
    }

    /**
     * Does nothing unless the vessel is flagged as controlled. The pose is taken from the
     * incarnated player, so the vessel comes back where the controlled body stood.
     */
    public static void revertTakeover(ServerPlayer vessel, ServerPlayer incarnated) {
        if (!IncarnationDataUtil.isBeingControlled(vessel)) return;

        double x = incarnated.m_20185_();
        double y = incarnated.m_20186_();
        double z = incarnated.m_20189_();
        float yRot = incarnated.m_146908_();
        float xRot = incarnated.m_146909_();
        // Must run before the flags are cleared, because it reads the vessel's forced flag and
        // clears it itself.
        applyForcedTakeoverCooldownIfNeeded(vessel, incarnated);
        IncarnationDataUtil.setBeingControlled(vessel, false);
        IncarnationDataUtil.setControllerUUID(vessel, null);
        IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
        IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
        // Technique state is copied back to the vessel before health and inventory are returned.
        syncIncarnatedTechniqueStateToVessel(vessel, incarnated);
        synchronizeRevertHealth(vessel, incarnated);
        transferInventory(incarnated, vessel);
        vessel.m_8999_(incarnated.m_284548_(), x, y, z, yRot, xRot);
        vessel.m_143403_(GameType.SURVIVAL);
        vessel.m_9213_(vessel);
        incarnated.m_143403_(GameType.SPECTATOR);
        // Uses the world from the vessel but the coordinates captured from the incarnated player;
        // both players receive the vessel as the m_9213_ argument.
        incarnated.m_8999_(vessel.m_284548_(), x, y, z, yRot, xRot);
        incarnated.m_9213_(vessel);
        syncIncarnatedState(incarnated);
        broadcastTakeoverVisualState(incarnated, false, 0);
    }

    /**
     * Acts only when the vessel's forced flag is set. The deadline is stored on the incarnated
     * player: at tick 50000 it becomes 62000. The flag is then cleared, so a second call does
     * nothing.
     */
    public static void applyForcedTakeoverCooldownIfNeeded(ServerPlayer vessel, ServerPlayer incarnated) {
        if (vessel == null || incarnated == null) return;
        if (!IncarnationDataUtil.isForcedTakeoverActive(vessel)) return;

        long now = vessel.m_284548_().m_46467_();
        IncarnationDataUtil.setForcedTakeoverCooldownUntilTick(incarnated, now + FORCE_TAKEOVER_COOLDOWN_TICKS);
        IncarnationDataUtil.setForcedTakeoverActive(vessel, false);
    }

    public static boolean isVesselCutsceneProtected(ServerPlayer vessel) {
        return false;
    }

    /**
     * Duration in ticks from the consumed share of the soul's fragments. With 6 of 10 consumed,
     * the share 0.6 maps to baseline 12, which is at most 15, so (12 - 1) / 14 = 0.786 of the 120
     * s span gives 154.29 s, rounding to 3086 ticks.
     */
    public static long getMaxTakeoverTicks(ServerPlayer vessel, ServerPlayer incarnated) {
        CompoundTag ownerIncarnation = incarnated.getPersistentData().m_128469_("sorcery_age_incarnation");
        int configuredDefaultFragments = Math.max(1, ConfigHolder.SERVER.defaultIncarnationFragments.get());
        // A missing stored total falls back to the configured default; a stored value of zero or
        // below is floored to 1, so the division never uses zero.
        int totalFragments = ownerIncarnation.m_128441_("stored_total_fragments")
                ? Math.max(1, ownerIncarnation.m_128451_("stored_total_fragments"))
                : configuredDefaultFragments;

        // Map the consumed share onto a 1..20 fragment baseline: linear up to the midpoint, then a fixed bonus per fragment
        int consumed = IncarnationDataUtil.getConsumedFragments(vessel, incarnated);
        // The share is clamped to 0..1, so consuming more than the total still counts as 20
        // baseline fragments, or 6600 ticks.
        double completionRatio = Math.min(1.0, Math.max(0.0, (double) consumed / totalFragments));
        // Zero consumed still counts as baseline 1, which gives the 60 s minimum, or 1200 ticks.
        double normalizedFragments = Math.max(BASELINE_MIN_FRAGMENTS, completionRatio * BASELINE_MAX_FRAGMENTS);

        double takeoverSeconds;
        if (normalizedFragments <= BASELINE_MIDPOINT_FRAGMENTS) {
            double progressToMidpoint = (normalizedFragments - BASELINE_MIN_FRAGMENTS) / (BASELINE_MIDPOINT_FRAGMENTS - BASELINE_MIN_FRAGMENTS);
            takeoverSeconds = MIN_TAKEOVER_SECONDS + progressToMidpoint * (MIDPOINT_TAKEOVER_SECONDS - MIN_TAKEOVER_SECONDS);
        } else {
            takeoverSeconds = MIDPOINT_TAKEOVER_SECONDS + (normalizedFragments - BASELINE_MIDPOINT_FRAGMENTS) * EXTRA_SECONDS_PER_FRAGMENT;
        }

        return Math.round(takeoverSeconds * TICKS_PER_SECOND);
    }

    /**
     * The destination is cleared first, then each non-empty source slot is written to the same
     * slot index, and finally the source is cleared; the order means items end up only in the
     * destination.
     */
    private static void transferInventory(ServerPlayer from, ServerPlayer to) {
        Inventory fromInv = from.m_150109_();
        Inventory toInv = to.m_150109_();
        toInv.m_6211_();
        for (int i = 0; i < fromInv.m_6643_(); ++i) {
            ItemStack stack = fromInv.m_8020_(i);
            if (!stack.m_41619_()) {
                toInv.m_6836_(i, stack.m_41777_());
            }
        }
        fromInv.m_6211_();
    }

    /**
     * Caps the incarnated player's current energy at stored_total_max_ce times the consumed share
     * and never raises it. With a total of 1000 and 3 of 10 consumed, the cap is 300: energy 800
     * drops to 300 and 200 stays. Unlike getMaxTakeoverTicks, there is no fallback to the config
     * default here, only a floor of 1.
     */
    private static void applyFragmentScaling(ServerPlayer vessel, ServerPlayer incarnated) {
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (incarnatedCap == null) return;
        CompoundTag ownerIncarnation = incarnated.getPersistentData().m_128469_("sorcery_age_incarnation");
        float totalMaxCe = ownerIncarnation.m_128457_("stored_total_max_ce");
        int totalFragments = Math.max(1, ownerIncarnation.m_128451_("stored_total_fragments"));
        int consumed = IncarnationDataUtil.getConsumedFragments(vessel, incarnated);
        double ratio = Math.min(1.0, Math.max(0.0, (double) consumed / totalFragments));
        double scaledMaxCe = (double) totalMaxCe * ratio;
        double existingEnergy = CapabilityCompat.getEnergy(incarnatedCap);
        // The cap is negative only if the stored max is negative, and then energy is left as is.
        if (scaledMaxCe >= 0.0) {
            CapabilityCompat.setEnergy(incarnatedCap, Math.min(existingEnergy, scaledMaxCe));
        }
        IncarnationDataUtil.syncCoreIncarnationCapability(incarnated);
    }

    /**
     * First tops up a low vessel, then sets the incarnated player to the vessel's health, capped
     * at its own max and floored at 0.5. Both players then store the smaller of the two resulting
     * healths as linked health. With max 20 and health 3 the vessel reaches 5, and the incarnated
     * player is set to 5.
     */
    private static void synchronizeTakeoverHealth(ServerPlayer vessel, ServerPlayer incarnated) {
        float vesselHealth = vessel.m_21223_();
        float vesselMax = vessel.m_21233_();
        // The max-health check keeps a zero max from counting as low health.
        if (vesselMax > 0.0F && vesselHealth <= vesselMax * LOW_HEALTH_THRESHOLD_RATIO) {
            float recovery = Math.max(MIN_LOW_HEALTH_RECOVERY, vesselMax * LOW_HEALTH_RECOVERY_RATIO);
            vesselHealth = Math.min(vesselMax, vesselHealth + recovery);
            vessel.m_21153_(vesselHealth);
        }
        float incarnatedHealth = Math.min(incarnated.m_21233_(), vesselHealth);
        incarnated.m_21153_(Math.max(0.5F, incarnatedHealth));
        float shared = Math.max(0.5F, Math.min(vessel.m_21223_(), incarnated.m_21223_()));
        IncarnationDataUtil.setLinkedHealth(vessel, shared);
        IncarnationDataUtil.setLinkedHealth(incarnated, shared);
    }

    /**
     * The incarnated player's trait set is replaced outright: it becomes the vessel's traits
     * without VESSEL and with INCARNATED, and its previous traits are dropped. A null vessel set
     * leaves only INCARNATED.
     */
    private static void inheritVesselTraits(ServerPlayer vessel, ServerPlayer incarnated) {
        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (vesselCap == null || incarnatedCap == null) return;

        Set<Trait> inherited = EnumSet.noneOf(Trait.class);
        Set<Trait> vesselTraits = vesselCap.getTraits();
        if (vesselTraits != null) {
            inherited.addAll(vesselTraits);
        }
        inherited.remove(Trait.VESSEL);
        inherited.add(Trait.INCARNATED);
        incarnatedCap.setTraits(inherited);
    }

    /**
     * The vessel takes the incarnated player's health, floored at 0.5 and capped at the vessel's
     * max; with incarnated health 14 and vessel max 20, both players end up with linked health 14.
     */
    private static void synchronizeRevertHealth(ServerPlayer vessel, ServerPlayer incarnated) {
        float shared = Math.max(0.5F, incarnated.m_21223_());
        vessel.m_21153_(Math.min(vessel.m_21233_(), shared));
        IncarnationDataUtil.setLinkedHealth(vessel, Math.min(vessel.m_21223_(), incarnated.m_21223_()));
        IncarnationDataUtil.setLinkedHealth(incarnated, Math.min(vessel.m_21223_(), incarnated.m_21223_()));
    }

    /**
     * The sync utility reports whether anything changed; the client copy is resent only in that
     * case.
     */
    private static void syncVesselTechniqueState(ServerPlayer vessel, ServerPlayer incarnated) {
        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (vesselCap == null || incarnatedCap == null) return;

        if (IncarnationTechniqueStateSyncUtil.syncVesselTechniqueDataToIncarnated(vesselCap, incarnatedCap)) {
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(incarnatedCap.serializeNBT()), incarnated);
        }
    }

    /**
     * Reverse direction of the copy; on a change, both players' client data is resent because both
     * sides may differ.
     */
    private static void syncIncarnatedTechniqueStateToVessel(ServerPlayer vessel, ServerPlayer incarnated) {
        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (vesselCap == null || incarnatedCap == null) return;

        if (IncarnationTechniqueStateSyncUtil.syncIncarnatedTechniqueDataToVessel(incarnatedCap, vesselCap)) {
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(vesselCap.serializeNBT()), vessel);
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(incarnatedCap.serializeNBT()), incarnated);
        }
    }

    /**
     * Sent only to the incarnated player; the first flag is always true here, and config values
     * and the forced-takeover gamerule are sent along with per-player state.
     */
    private static void syncIncarnatedState(ServerPlayer incarnated) {
        IncarnationPacketHandler.INSTANCE.sendTo(new SyncIncarnationStateS2CPacket(
                true,
                IncarnationDataUtil.getVesselUUID(incarnated),
                IncarnationDataUtil.isEnchainPactAccepted(incarnated),
                IncarnationDataUtil.isOfflinePossessing(incarnated),
                ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                IncarnationDataUtil.isUsingVesselTechnique(incarnated),
                IncarnationDataUtil.resolveActiveVesselTechniqueForSync(incarnated),
                IncarnationDataUtil.getTakeoverRemainingTicksForSync(incarnated),
                incarnated.m_284548_().m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                IncarnationDataUtil.getAvailableShrineCount(incarnated),
                IncarnationDataUtil.isInnateSeveranceReady(incarnated)
        ), incarnated.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Sends one packet to each player returned by m_11314_; the disguise UUID is attached only
     * while controlling and only if the vessel confirms this controller.
     */
    public static void broadcastTakeoverVisualState(ServerPlayer incarnated, boolean controlling, int fadeProgressTicks) {
        if (incarnated.m_20194_() == null) return;

        UUID disguiseVesselUUID = controlling ? resolveDisguiseVesselUUID(incarnated) : null;
        for (ServerPlayer recipient : incarnated.m_20194_().m_6846_().m_11314_()) {
            sendTakeoverVisualState(recipient, incarnated, controlling, fadeProgressTicks, disguiseVesselUUID);
        }
    }

    /**
     * Replays every active takeover to one recipient, using the real elapsed fade progress;
     * vessels without a controller UUID, or whose controller is not found, are skipped.
     */
    public static void syncTakeoverVisualStatesTo(ServerPlayer recipient) {
        if (recipient.m_20194_() == null) return;

        for (ServerPlayer vessel : recipient.m_20194_().m_6846_().m_11314_()) {
            if (!IncarnationDataUtil.isBeingControlled(vessel)) continue;

            UUID controllerUUID = IncarnationDataUtil.getControllerUUID(vessel);
            if (controllerUUID == null) continue;

            ServerPlayer incarnated = recipient.m_20194_().m_6846_().m_11259_(controllerUUID);
            if (incarnated == null) continue;

            int progress = getMarkingFadeProgressTicks(vessel);
            sendTakeoverVisualState(recipient, incarnated, true, progress, vessel.m_20148_());
        }
    }

    private static void sendTakeoverVisualState(ServerPlayer recipient, ServerPlayer incarnated, boolean controlling,
                                                int fadeProgressTicks, UUID disguiseVesselUUID) {
        // Fade progress is clamped to 0..80, so 120 is sent as 80 and -5 as 0.
        IncarnationPacketHandler.INSTANCE.sendTo(new TakeoverVisualStateS2CPacket(
                incarnated.m_20148_(),
                controlling,
                Math.max(0, Math.min(MARKING_FADE_TICKS, fadeProgressTicks)),
                disguiseVesselUUID
        ), recipient.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Returns the vessel UUID only when the link holds both ways: the soul names the vessel, and
     * the vessel is controlled with this soul as its controller.
     */
    private static UUID resolveDisguiseVesselUUID(ServerPlayer incarnated) {
        if (incarnated.m_20194_() == null) return null;
        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null) return null;
        ServerPlayer vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
        if (vessel == null) return null;
        if (!IncarnationDataUtil.isBeingControlled(vessel)) return null;
        if (!incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) return null;
        return vesselUUID;
    }

    /**
     * A start tick of 0 or less means no recorded takeover and yields 0. Otherwise the elapsed
     * time is clamped to 0..80: starting at 1000, tick 1050 gives 50 and tick 1200 gives 80.
     */
    private static int getMarkingFadeProgressTicks(ServerPlayer vessel) {
        long takeoverStartTick = IncarnationDataUtil.getTakeoverStartTick(vessel);
        if (takeoverStartTick <= 0L) return 0;
        long elapsed = Math.max(0L, vessel.m_9236_().m_46467_() - takeoverStartTick);
        return (int) Math.max(0L, Math.min((long) MARKING_FADE_TICKS, elapsed));
    }
}
