/*
 * Runs a timed duel between an incarnated soul and its vessel in a separate soul dimension, and
 * lets a player visit a personal arena there. startDuel checks the pair, prepares the arena pair,
 * saves return points and queues a countdown. onServerTick then starts due duels, ends them on
 * defeat, timeout or disconnect, and keeps participants inside and outsiders out. Live duel state
 * sits in static maps, indexed both by instance id and by player UUID, and both sides must change
 * together. Arena assignments, post-win choice data and inventory snapshots live in player
 * persistent data, and the death, logout, respawn, login and damage hooks all end in the same
 * resolve and restore helpers.
 */
package radon.sorcery_age_incarnation.event;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.OpenInnateSeveranceOutcomeS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.world.InnateDomainArenaBuilder;

public final class InnateDomainDuelManager {
    /**
     * Every bounds test, arena lookup, tracking rule and teleport into the duel or casual arena
     * compares against or targets this dimension key.
     */
    private static final ResourceKey<Level> SOUL_DIMENSION = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("sorcery_age_incarnation", "soul"));
    /**
     * Both computed center variants use this fixed Y, so every arena floor sits at the same height
     * whatever grid slot it gets.
     */
    private static final int ARENA_FLOOR_Y = 96;
    /**
     * 20 ticks × 60 × 15 = 18000 ticks, which is 15 minutes at 20 ticks a second. A loss raises
     * the incarnate's cooldown to at least this far past resolution.
     */
    private static final long INCARNATE_LOSS_COOLDOWN_TICKS = 20L * 60L * 15L;

    /**
     * Name of the compound inside player persistent data. The soul-arena and post-win keys below
     * are stored inside it.
     */
    private static final String INCARNATION_ROOT = "sorcery_age_incarnation";
    /**
     * Keys for the player's persistent arena assignment. Only readSoulArenaAssignment and
     * writeSoulArenaAssignment touch them.
     */
    private static final String KEY_SOUL_INSTANCE_ID = "soul_domain_instance_id";
    private static final String KEY_SOUL_CENTER_X = "soul_domain_center_x";
    private static final String KEY_SOUL_CENTER_Y = "soul_domain_center_y";
    private static final String KEY_SOUL_CENTER_Z = "soul_domain_center_z";
    private static final String KEY_SOUL_RADIUS = "soul_domain_radius";
    private static final String KEY_SOUL_HEIGHT = "soul_domain_height";
    private static final String KEY_SOUL_GENERATED = "soul_domain_generated";
    private static final String KEY_SOUL_LAYOUT_VERSION = "soul_domain_layout_version";
    /**
     * An assignment with a lower layout version is laid out again so a duel arena exists beside
     * the casual one. A missing key reads as version 1.
     */
    private static final int SOUL_LAYOUT_VERSION_DUAL = 2;
    /**
     * Name of the server-wide saved data that holds the next arena instance id.
     */
    private static final String SOUL_INDEX_DATA_KEY = "sorcery_age_incarnation_soul_domain_index";

    /**
     * Post-win choice keys. preparePostWinChoiceData writes them, choosePostWinBody reads them and
     * clearPostWinChoiceData removes them all. The pending flag alone also blocks startDuel and
     * keeps visitSoulDomain from leaving the soul dimension.
     */
    private static final String KEY_POST_WIN_PENDING = "innate_post_win_pending";
    private static final String KEY_POST_WIN_FORMER_TRAITS = "innate_post_win_former_traits";
    private static final String KEY_POST_WIN_VESSEL_TRAITS = "innate_post_win_vessel_traits";
    private static final String KEY_POST_WIN_RETURN_X = "innate_post_win_return_x";
    private static final String KEY_POST_WIN_RETURN_Y = "innate_post_win_return_y";
    private static final String KEY_POST_WIN_RETURN_Z = "innate_post_win_return_z";
    private static final String KEY_POST_WIN_RETURN_DIM = "innate_post_win_return_dim";
    private static final String KEY_POST_WIN_RETURN_YAW = "innate_post_win_return_yaw";
    private static final String KEY_POST_WIN_RETURN_PITCH = "innate_post_win_return_pitch";
    /**
     * A copy of the stripped inventory and its selected slot, kept under the same root until
     * restoreSnapshotToInventory gives them back, so a restart does not lose them.
     */
    private static final String KEY_INVENTORY_SNAPSHOT = "innate_inventory_snapshot";
    /**
     * The stored slot is clamped to 0..8 on restore, so a saved 12 comes back as 8.
     */
    private static final String KEY_INVENTORY_SNAPSHOT_SLOT = "innate_inventory_snapshot_slot";

    /**
     * A running duel. radius, minY and maxY bound the arena column used by every containment
     * check, and startTick is the base for the timeout.
     */
    private record ActiveDuel(int instanceId, UUID incarnatedUUID, UUID vesselUUID, BlockPos center, int radius, int minY, int maxY, long startTick) {
        /**
         * Containment is a square in X/Z, not a circle, and inclusive on every edge. With center
         * (100, 96, 100) and radius 20, x and z from 80 to 120 are inside, including the corner
         * (120, y, 120); x 121 is outside.
         */
        private boolean contains(BlockPos pos) {
            if (pos.m_123342_() < this.minY || pos.m_123342_() > this.maxY) {
                return false;
            }

            int dx = Math.abs(pos.m_123341_() - this.center.m_123341_());
            int dz = Math.abs(pos.m_123343_() - this.center.m_123343_());
            return dx <= this.radius && dz <= this.radius;
        }

        /**
         * True for either participant. Anyone else, including non-player attackers handled
         * elsewhere, counts as an outsider.
         */
        private boolean hasPlayer(UUID playerUUID) {
            return this.incarnatedUUID.equals(playerUUID) || this.vesselUUID.equals(playerUUID);
        }
    }

    /**
     * Destination kept for an incarnate who could not be moved when the duel ended.
     * onParticipantRespawn applies it and removes it.
     */
    private record PendingRespawnReturn(ResourceKey<Level> dimension, BlockPos position, float yRot, float xRot,
                                        GameType gameType, UUID cameraTargetUUID, Component message) {
    }

    /**
     * Outcome queued when a participant is knocked out while still alive. The next tick resolves
     * it, so the knock-out and the resolution happen on different ticks.
     */
    private record PendingForcedOutcome(boolean incarnateWon, Component outcome) {
    }

    /**
     * Countdown state. center is already the duel arena center, and startAtTick is the request
     * tick plus the countdown.
     */
    private record PendingDuelStart(int instanceId, UUID incarnatedUUID, UUID vesselUUID, BlockPos center,
                                    CursedTechnique technique, int radius, int height, long startAtTick) {
    }

    /**
     * The serialized inventory and the hotbar slot that was selected.
     */
    private record DuelInventorySnapshot(ListTag inventory, int selectedSlot) {
    }

    /**
     * An incarnate's snapshot held until the defeated vessel is alive again. The map it lives in
     * is keyed by the vessel's UUID.
     */
    private record PendingVesselRespawnInventoryRestore(UUID incarnatedUUID, DuelInventorySnapshot snapshot) {
    }

    /**
     * center is the casual arena center; the duel arena lies getDuelArenaOffset blocks further
     * along +X. generated false means the blocks still have to be built.
     */
    private record SoulArenaAssignment(int instanceId, BlockPos center, int radius, int height, boolean generated,
                                       int layoutVersion, String techniqueId) {
    }

    public record StartResult(boolean success, Component message) {
    }

    /**
     * Only INCARNATED resolves as an incarnate win. VESSEL and DRAW both resolve as an incarnate
     * loss and differ only in their message.
     */
    public enum ForcedResult {
        INCARNATED,
        VESSEL,
        DRAW
    }

    /**
     * In-memory only: active duels are lost on restart, and onPlayerLogin and
     * normalizeStalePlayerState clean up the persistent flags they leave behind. The inventory
     * snapshots below also have a copy in persistent data, which onPlayerLogin restores.
     */
    private static final Map<Integer, ActiveDuel> ACTIVE_BY_INSTANCE = new HashMap<>();
    /**
     * Reverse index of ACTIVE_BY_INSTANCE. clearDuelState and rollbackFailedStart remove both
     * players' entries together with the instance, and normalizeStalePlayerState drops entries
     * whose instance is gone.
     */
    private static final Map<UUID, Integer> ACTIVE_BY_PLAYER = new HashMap<>();
    /**
     * Countdowns by instance id, with PENDING_START_BY_PLAYER as their per-player index.
     * cancelPendingStart and activatePendingStart remove all three entries together.
     */
    private static final Map<Integer, PendingDuelStart> PENDING_STARTS_BY_INSTANCE = new HashMap<>();
    private static final Map<UUID, Integer> PENDING_START_BY_PLAYER = new HashMap<>();
    // Players awaiting the post-win body choice prompt, mapped to the tick of the next prompt.
    private static final Map<UUID, Long> PENDING_POST_WIN_PROMPTS = new HashMap<>();
    /**
     * Keyed by the incarnate's UUID. A later put for the same player replaces the earlier
     * destination.
     */
    private static final Map<UUID, PendingRespawnReturn> PENDING_RESPAWN_RETURNS = new HashMap<>();
    /**
     * Taken when a duel activates. One of the restore helpers removes it at resolution, either
     * applying it or moving it to a pending map.
     */
    private static final Map<UUID, DuelInventorySnapshot> DUEL_INCARNATED_INVENTORY_SNAPSHOTS = new HashMap<>();
    /**
     * Keyed by the defeated vessel's UUID, not by the incarnate's.
     */
    private static final Map<UUID, PendingVesselRespawnInventoryRestore> PENDING_VESSEL_RESPAWN_INVENTORY_RESTORES = new HashMap<>();
    /**
     * Snapshots waiting for their owner to be alive. maybeRestoreIncarnatedInventory applies them
     * on respawn or login.
     */
    private static final Map<UUID, DuelInventorySnapshot> PENDING_INCARNATED_INVENTORY_RESTORES = new HashMap<>();
    /**
     * putIfAbsent is used on this map, so only the first outcome queued for an instance in a tick
     * counts.
     */
    private static final Map<Integer, PendingForcedOutcome> PENDING_FORCED_OUTCOMES = new HashMap<>();
    /**
     * Vessels that were offline when the incarnate won. onPlayerLogin sends them to spawn.
     */
    private static final Set<UUID> PENDING_VESSEL_RETURN = new HashSet<>();
    /**
     * 20 × 15 = 300 ticks, which matches the "starts in 15s" messages.
     */
    private static final long DUEL_START_COUNTDOWN_TICKS = 20L * 15L;
    /**
     * The post-win screen is resent every 20 ticks until the player chooses.
     */
    private static final long POST_WIN_PROMPT_RETRY_TICKS = 20L;
    /**
     * A per-thread depth counter rather than a flag, so nested runWithSoulBlockWrites calls keep
     * writes allowed until the outermost one returns.
     */
    private static final ThreadLocal<Integer> SOUL_BLOCK_WRITE_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Placed under the visit spawn point only when that block has no collision.
     */
    private static final Block SAFE_SOUL_FLOOR_BLOCK = Blocks.f_50505_;

    private InnateDomainDuelManager() {
    }

    /**
     * Keeps one counter for the whole server, so each player's soul arena gets its own instance id
     * and with it its own grid slot.
     */
    private static final class SoulArenaIndexData extends SavedData {
        private static final String KEY_NEXT_INSTANCE_ID = "next_instance_id";

        private int nextInstanceId = 1;

        private static SoulArenaIndexData load(CompoundTag tag) {
            SoulArenaIndexData data = new SoulArenaIndexData();
            // A missing key reads as 0, which max(1, …) turns into 1, so ids start at 1.
            data.nextInstanceId = Math.max(1, tag.m_128451_(KEY_NEXT_INSTANCE_ID));
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_(KEY_NEXT_INSTANCE_ID, this.nextInstanceId);
            return tag;
        }

        private int allocate() {
            int allocated = this.nextInstanceId;
            // Returns the current id and advances the counter. If the int wraps past its maximum,
            // the sum becomes negative and max(1, …) restarts the counter at 1.
            this.nextInstanceId = Math.max(1, allocated + 1);
            this.m_77762_();
            return allocated;
        }
    }

    /**
     * Runs the checks in order and returns the first failure message. On success nobody moves yet:
     * only the countdown is queued.
     */
    public static StartResult startDuel(ServerPlayer incarnated) {
        if (incarnated.m_20194_() == null) {
            return new StartResult(false, Component.m_237113_("Server not available."));
        }
        // Stale in-memory entries are dropped first, so a leftover index entry does not trigger
        // the "already active" refusal.
        normalizeStalePlayerState(incarnated);

        if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) {
            return new StartResult(false, Component.m_237113_("Only an incarnated soul can invoke Innate Severance."));
        }

        if (isPostWinChoicePending(incarnated)) {
            return new StartResult(false, Component.m_237113_("Choose your body form first before starting another Innate Severance."));
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null) {
            return new StartResult(false, Component.m_237113_("You are not currently linked to a vessel."));
        }

        ServerPlayer vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
        if (vessel == null || !vessel.m_6084_()) {
            return new StartResult(false, Component.m_237113_("Your vessel must be online and alive."));
        }
        // The same cleanup for the vessel, done once it is known to be online.
        normalizeStalePlayerState(vessel);

        if (isPlayerInActiveDuel(incarnated) || isPlayerInActiveDuel(vessel)
            || isPlayerInPendingDuelStart(incarnated) || isPlayerInPendingDuelStart(vessel)
            || IncarnationDataUtil.isInnateSeveranceActive(incarnated) || IncarnationDataUtil.isInnateSeveranceActive(vessel)) {
            return new StartResult(false, Component.m_237113_("A severance duel is already active."));
        }

        // The later of the two cooldown ends applies, so either player's cooldown blocks the pair.
        long now = incarnated.m_284548_().m_46467_();
        long cooldownUntil = Math.max(IncarnationDataUtil.getInnateSeveranceCooldownUntilTick(incarnated),
            IncarnationDataUtil.getInnateSeveranceCooldownUntilTick(vessel));
        if (cooldownUntil > now) {
            // Whole seconds round down but never show below 1. For example, 30 ticks left gives
            // 1s, and 19 ticks left gives max(1, 0) = 1s.
            long remaining = Math.max(1L, (cooldownUntil - now) / 20L);
            return new StartResult(false, Component.m_237113_("Innate Severance is on cooldown for " + remaining + "s."));
        }

        // Every required fragment must be consumed. With 3 consumed of 5 required, this fails with
        // "(3/5)".
        FragmentProgress progress = getFragmentProgress(incarnated, vessel);
        if (progress.required() <= 0 || progress.consumed() < progress.required()) {
            return new StartResult(false,
                Component.m_237113_("All fragments must be consumed first ("
                    + progress.consumed() + "/" + progress.required() + ")."));
        }

        // The chosen technique sets the arena's radius, height and the layout the builder
        // produces.
        CursedTechnique technique = resolveArenaTechnique(incarnated, vessel);
        SorceryAgeIncarnation.LOGGER.info("Innate arena technique resolved for {} vs {}: {}",
            incarnated.m_36316_().getName(),
            vessel.m_36316_().getName(),
            technique != null ? technique.name() : "none");
        int arenaRadius = InnateDomainArenaBuilder.computeArenaRadius(technique);
        int arenaHeight = InnateDomainArenaBuilder.computeArenaHeight(technique);
        // Builds or re-lays out the casual and duel arenas as needed. null means the soul
        // dimension is missing or building threw.
        SoulArenaAssignment assignment = ensureSoulDomainPrepared(incarnated, vessel, technique, arenaRadius, arenaHeight);
        if (assignment == null) {
            return new StartResult(false, Component.m_237113_("Soul dimension is unavailable."));
        }

        // The current traits are saved before anything changes, as the "former body" option of the
        // post-win choice.
        captureFormerTraitsSnapshot(incarnated);

        // Both return points are saved before anyone moves. A loss sends each player back here,
        // and a win records the incarnate's point for the post-win return.
        IncarnationDataUtil.setInnateSeveranceReturnPoint(incarnated,
            incarnated.m_20185_(),
            incarnated.m_20186_(),
            incarnated.m_20189_(),
            incarnated.m_9236_().m_46472_(),
            incarnated.m_146908_(),
            incarnated.m_146909_());
        IncarnationDataUtil.setInnateSeveranceReturnPoint(vessel,
            vessel.m_20185_(),
            vessel.m_20186_(),
            vessel.m_20189_(),
            vessel.m_9236_().m_46472_(),
            vessel.m_146908_(),
            vessel.m_146909_());

        // Only a takeover held by this incarnate is undone; control by any other player is left as
        // is.
        if (IncarnationDataUtil.isBeingControlled(vessel)
            && incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            // The takeover is reverted first, so the vessel gets back the items its body held
            // before the incarnate's inventory is stripped for the duel.
            TakeoverResponseC2SPacket.revertTakeover(vessel, incarnated);
            IncarnationDataUtil.setBeingControlled(vessel, false);
            IncarnationDataUtil.setControllerUUID(vessel, null);
            IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
        }
        // Vessel-technique and enchain state are switched off so neither carries into the
        // countdown or the duel.
        IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
        IncarnationDataUtil.setEnchainActive(incarnated, false);
        IncarnationDataUtil.setEnchainStartTick(incarnated, 0L);
        // Both players' cameras go back to their own bodies.
        incarnated.m_9213_(incarnated);
        vessel.m_9213_(vessel);

        // The countdown stores the duel arena center, not the casual center used for visits.
        PendingDuelStart pending = new PendingDuelStart(
            assignment.instanceId(),
            incarnated.m_20148_(),
            vessel.m_20148_(),
            getDuelArenaCenter(assignment),
            technique,
            assignment.radius(),
            assignment.height(),
            now + DUEL_START_COUNTDOWN_TICKS);
        // The start tick is not stored per player; status and force-end reach it through these
        // indexes.
        PENDING_STARTS_BY_INSTANCE.put(assignment.instanceId(), pending);
        PENDING_START_BY_PLAYER.put(incarnated.m_20148_(), assignment.instanceId());
        PENDING_START_BY_PLAYER.put(vessel.m_20148_(), assignment.instanceId());

        incarnated.m_213846_(Component.m_237113_("Innate Severance starts in 15s. Prepare yourself.").m_130940_(ChatFormatting.DARK_PURPLE));
        vessel.m_213846_(Component.m_237113_("Innate Severance starts in 15s. Prepare yourself.").m_130940_(ChatFormatting.RED));

        return new StartResult(true, Component.m_237113_("Innate Severance countdown started."));
    }

    /**
     * Works as a toggle. Called inside the soul dimension it leaves; called anywhere else it
     * enters the casual arena in creative mode.
     */
    public static StartResult visitSoulDomain(ServerPlayer incarnated) {
        if (incarnated == null || incarnated.m_20194_() == null) {
            return new StartResult(false, Component.m_237113_("Server not available."));
        }

        boolean currentlyIncarnated = IncarnationDataUtil.isIncarnatedSoul(incarnated);
        boolean travelUnlocked = IncarnationDataUtil.hasInnateDomainTravelUnlocked(incarnated);
        // A player who is no longer incarnated may still visit once travel is unlocked. Without
        // incarnation or the unlock, the visit is refused.
        if (!currentlyIncarnated && !travelUnlocked) {
            return new StartResult(false, Component.m_237113_("You must complete incarnation once before visiting your innate domain."));
        }

        // Visits are refused while any duel or countdown involves the player, so a duel's saved
        // return point is not overwritten below.
        if (isPlayerInActiveDuel(incarnated) || isPlayerInPendingDuelStart(incarnated) || IncarnationDataUtil.isInnateSeveranceActive(incarnated)) {
            return new StartResult(false, Component.m_237113_("You cannot visit your innate domain during a duel."));
        }

        // While the post-win choice is pending, leaving is refused and the choice screen is sent
        // again.
        if (isPostWinChoicePending(incarnated) && isInSoulDimension(incarnated)) {
            IncarnationPacketHandler.INSTANCE.sendTo(new OpenInnateSeveranceOutcomeS2CPacket(),
                incarnated.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            return new StartResult(false, Component.m_237113_("Choose your body form before leaving your innate domain."));
        }

        ServerPlayer vessel = null;
        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID != null) {
            vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
        }

        // The link counts only if the vessel is online or offline possession is active. Otherwise
        // the stored vessel UUID is cleared as stale.
        boolean hasLinkedVessel = hasLinkedVesselState(incarnated, vesselUUID, vessel);
        if (!hasLinkedVessel && vesselUUID != null) {
            IncarnationDataUtil.setVesselUUID(incarnated, null);
        }

        // A call from inside the soul dimension leaves it instead of entering. The inventory is
        // always emptied on the way out, so items from a creative visit are not carried back, and
        // the snapshot kept on entry, if any, is given back.
        if (isInSoulDimension(incarnated)) {
            clearInventoryContents(incarnated);
            restoreSnapshotToInventory(incarnated, readSavedInventorySnapshot(incarnated));
            // With a living vessel online, the player goes back to spectating it at the vessel's
            // own position, not at the saved return point.
            if (vessel != null && vessel.m_6084_()) {
                IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
                IncarnationDataUtil.setEnchainActive(incarnated, false);
                IncarnationDataUtil.setEnchainStartTick(incarnated, 0L);
                incarnated.m_143403_(GameType.SPECTATOR);
                incarnated.m_8999_(vessel.m_284548_(), vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(), vessel.m_146908_(), vessel.m_146909_());
                incarnated.m_9213_(vessel);
                syncPlayer(incarnated);
                return new StartResult(true, Component.m_237113_("You returned to spectating your vessel."));
            }

            // An unknown saved dimension falls back to the server's primary level. The position is
            // centered on the block with +0.5.
            ResourceKey<Level> returnDimension = IncarnationDataUtil.getInnateSeveranceReturnDimension(incarnated);
            ServerLevel returnLevel = incarnated.m_20194_().m_129880_(returnDimension);
            if (returnLevel == null) {
                returnLevel = incarnated.m_20194_().m_129783_();
            }
            BlockPos returnPos = IncarnationDataUtil.getInnateSeveranceReturnPos(incarnated);
            float returnYaw = IncarnationDataUtil.getInnateSeveranceReturnYaw(incarnated);
            float returnPitch = IncarnationDataUtil.getInnateSeveranceReturnPitch(incarnated);

            incarnated.m_8999_(returnLevel,
                returnPos.m_123341_() + 0.5D,
                returnPos.m_123342_(),
                returnPos.m_123343_() + 0.5D,
                returnYaw,
                returnPitch);
            // An incarnate with no linked vessel comes back under the pre-link shrine restriction,
            // with the first shrine preselected if any exist and none is selected. A former
            // incarnate is under neither.
            if (!hasLinkedVessel && currentlyIncarnated) {
                IncarnationDataUtil.setPreLinkShrineRestrictionActive(incarnated, true);
                if (IncarnationDataUtil.getSelectedShrineIndex(incarnated) < 0
                    && IncarnationDataUtil.getAvailableShrineCount(incarnated) > 0) {
                    IncarnationDataUtil.setSelectedShrineIndex(incarnated, 0);
                }
            }
            // Spectator after returning, or survival for a former incarnate.
            incarnated.m_143403_(currentlyIncarnated ? GameType.SPECTATOR : GameType.SURVIVAL);
            incarnated.m_9213_(incarnated);
            syncPlayer(incarnated);
            return new StartResult(true, Component.m_237113_("You returned from your innate domain."));
        }

        // The entry path prepares the arena the same way startDuel does, so a visit can also build
        // or re-lay out the arenas.
        CursedTechnique technique = resolveArenaTechnique(incarnated, vessel);
        SoulArenaAssignment assignment = ensureSoulDomainPrepared(incarnated, vessel, technique, InnateDomainArenaBuilder.computeArenaRadius(technique), InnateDomainArenaBuilder.computeArenaHeight(technique));
        if (assignment == null) {
            return new StartResult(false, Component.m_237113_("Soul dimension is unavailable."));
        }

        ServerLevel soul = incarnated.m_20194_().m_129880_(SOUL_DIMENSION);
        if (soul == null) {
            return new StartResult(false, Component.m_237113_("Soul dimension is unavailable."));
        }

        IncarnationLifecycleEventHandler.clearTakeoverRespawnState(vessel, incarnated);
        if (vessel != null && IncarnationDataUtil.isBeingControlled(vessel)
            && incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            // The takeover is reverted first, so the vessel gets back the items its body held.
            TakeoverResponseC2SPacket.revertTakeover(vessel, incarnated);
            IncarnationDataUtil.setBeingControlled(vessel, false);
            IncarnationDataUtil.setControllerUUID(vessel, null);
            IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
            // The vessel is put back in survival with its own camera and synced, because it gets
            // its body back.
            vessel.m_143403_(GameType.SURVIVAL);
            vessel.m_9213_(vessel);
            syncPlayer(vessel);
        }

        IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
        IncarnationDataUtil.setEnchainActive(incarnated, false);
        IncarnationDataUtil.setEnchainStartTick(incarnated, 0L);
        // The return point is overwritten with the current position. That is safe only because
        // duels and countdowns were refused above.
        IncarnationDataUtil.setInnateSeveranceReturnPoint(incarnated,
            incarnated.m_20185_(),
            incarnated.m_20186_(),
            incarnated.m_20189_(),
            incarnated.m_9236_().m_46472_(),
            incarnated.m_146908_(),
            incarnated.m_146909_());
        // A former incarnate's own items are kept aside for the return, and so are those of the
        // absent vessel's body that an incarnate holds. A current incarnate carries none of its
        // own otherwise: incarnating dropped them.
        if (!currentlyIncarnated || IncarnationDataUtil.isOfflinePossessing(incarnated)) {
            snapshotAndStripInventory(incarnated);
        }

        // The spawn is searched starting one block above the casual center. The column is then
        // forced open with a solid floor, inside the soul write guard.
        BlockPos spawn = findSafeSoulSpawn(soul, getCasualArenaCenter(assignment).m_7918_(0, 1, 0), assignment.radius());
        runWithSoulBlockWrites(() -> ensureSafeSpawnColumn(soul, spawn));
        incarnated.m_8999_(soul, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
            incarnated.m_146908_(), incarnated.m_146909_());
        // Creative mode is set only after the teleport, in the soul dimension, and the leave path
        // above resets the mode.
        incarnated.m_143403_(GameType.CREATIVE);
        incarnated.m_9213_(incarnated);
        incarnated.m_21153_(incarnated.m_21233_());
        incarnated.f_19789_ = 0.0F;
        syncPlayer(incarnated);
        return new StartResult(true, Component.m_237113_("You entered your innate domain."));
    }

    /**
     * Public form that picks the technique itself and reports only whether an assignment could be
     * prepared.
     */
    public static boolean ensureSoulDomainPrepared(ServerPlayer incarnated, ServerPlayer vessel) {
        if (incarnated == null || incarnated.m_20194_() == null) {
            return false;
        }
        CursedTechnique technique = resolveArenaTechnique(incarnated, vessel);
        return ensureSoulDomainPrepared(incarnated, vessel, technique,
            InnateDomainArenaBuilder.computeArenaRadius(technique),
            InnateDomainArenaBuilder.computeArenaHeight(technique)) != null;
    }

    public static boolean isPlayerInActiveDuel(ServerPlayer player) {
        return player != null && ACTIVE_BY_PLAYER.containsKey(player.m_20148_());
    }

    public static boolean isPlayerInPendingDuelStart(ServerPlayer player) {
        return player != null && PENDING_START_BY_PLAYER.containsKey(player.m_20148_());
    }

    /**
     * Compares the dimension key of the player's current level, so null gives false rather than an
     * exception.
     */
    public static boolean isInSoulDimension(ServerPlayer player) {
        return player != null && player.m_284548_().m_46472_().equals(SOUL_DIMENSION);
    }

    public static boolean isSoulDimension(ServerLevel level) {
        return level != null && level.m_46472_().equals(SOUL_DIMENSION);
    }

    /**
     * True only while runWithSoulBlockWrites is running on the calling thread.
     */
    public static boolean areSoulBlockWritesAllowed() {
        return SOUL_BLOCK_WRITE_DEPTH.get() > 0;
    }

    /**
     * The depth goes up before the action and down in finally, so a thrown exception still
     * releases it. Two nested calls reach depth 2 and unwind to 0.
     */
    public static void runWithSoulBlockWrites(Runnable action) {
        if (action == null) {
            return;
        }

        SOUL_BLOCK_WRITE_DEPTH.set(SOUL_BLOCK_WRITE_DEPTH.get() + 1);
        try {
            action.run();
        } finally {
            // The max keeps the counter from going below 0.
            SOUL_BLOCK_WRITE_DEPTH.set(Math.max(0, SOUL_BLOCK_WRITE_DEPTH.get() - 1));
        }
    }

    public static int getActiveDuelCount() {
        return ACTIVE_BY_INSTANCE.size();
    }

    /**
     * Reports in this order: active duel, then pending countdown, then idle with cooldown.
     * formatSeconds rounds down, so 39 ticks shows as 1s.
     */
    public static Component getStatus(ServerPlayer subject) {
        if (subject == null) {
            return Component.m_237113_("No player context.");
        }

        Integer instanceId = ACTIVE_BY_PLAYER.get(subject.m_20148_());
        long now = subject.m_284548_().m_46467_();
        long cooldownRemaining = Math.max(0L, IncarnationDataUtil.getInnateSeveranceCooldownUntilTick(subject) - now);

        if (instanceId == null) {
            Integer pendingId = PENDING_START_BY_PLAYER.get(subject.m_20148_());
            if (pendingId != null) {
                PendingDuelStart pending = PENDING_STARTS_BY_INSTANCE.get(pendingId);
                if (pending != null) {
                    long remaining = Math.max(0L, pending.startAtTick() - now);
                    return Component.m_237113_("Pending duel #" + pending.instanceId() + " starts in " + formatSeconds(remaining) + "s.");
                }
            }
            return Component.m_237113_("No active severance duel. Cooldown: "
                + formatSeconds(cooldownRemaining) + "s. Active duels: " + getActiveDuelCount() + ".");
        }

        ActiveDuel duel = ACTIVE_BY_INSTANCE.get(instanceId);
        if (duel == null) {
            // The player index still names an instance that is no longer in ACTIVE_BY_INSTANCE.
            return Component.m_237113_("Severance state stale for instance " + instanceId + ".");
        }

        // The opponent is whichever participant is not the subject. If the opponent is offline,
        // the UUID is shown instead of the name.
        UUID opponentUUID = duel.incarnatedUUID().equals(subject.m_20148_()) ? duel.vesselUUID() : duel.incarnatedUUID();
        ServerPlayer opponent = subject.m_20194_() != null
            ? subject.m_20194_().m_6846_().m_11259_(opponentUUID)
            : null;
        String opponentName = opponent != null ? opponent.m_36316_().getName() : opponentUUID.toString();

        // With a 300 s timeout (6000 ticks) and 1000 ticks elapsed, 5000 ticks remain, which shows
        // as 250s.
        long elapsed = Math.max(0L, now - duel.startTick());
        long remaining = Math.max(0L, getConfiguredTimeoutTicks() - elapsed);

        return Component.m_237113_("Active duel #" + duel.instanceId()
            + " vs " + opponentName
            + " | center=" + duel.center().m_123341_() + "," + duel.center().m_123342_() + "," + duel.center().m_123343_()
            + " | timeout in " + formatSeconds(remaining) + "s"
            + " | cooldown " + formatSeconds(cooldownRemaining) + "s.");
    }

    /**
     * Uses the calling player's own UUID, so it force-ends that player's duel or countdown.
     */
    public static StartResult forceEndForParticipant(ServerPlayer initiator, ForcedResult result) {
        if (initiator == null || initiator.m_20194_() == null) {
            return new StartResult(false, Component.m_237113_("Server not available."));
        }
        return forceEndInternal(initiator.m_20194_(), initiator.m_20148_(), result);
    }

    /**
     * Same as forceEndForParticipant but takes any UUID, so it also works when the target is
     * offline.
     */
    public static StartResult forceEndForPlayer(MinecraftServer server, UUID playerUUID, ForcedResult result) {
        if (server == null || playerUUID == null) {
            return new StartResult(false, Component.m_237113_("Invalid force-end request."));
        }
        return forceEndInternal(server, playerUUID, result);
    }

    public static StartResult resetCooldownForParticipant(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return new StartResult(false, Component.m_237113_("Server not available."));
        }
        return resetCooldownForPlayer(player.m_20194_(), player.m_20148_());
    }

    /**
     * Clears the cooldown of the online target and of its linked partner, and reports 1 or 2
     * players.
     */
    public static StartResult resetCooldownForPlayer(MinecraftServer server, UUID playerUUID) {
        if (server == null || playerUUID == null) {
            return new StartResult(false, Component.m_237113_("Invalid cooldown reset request."));
        }

        ServerPlayer primary = server.m_6846_().m_11259_(playerUUID);
        if (primary == null) {
            return new StartResult(false, Component.m_237113_("Target player is offline."));
        }

        int cleared = 0;
        IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(primary, 0L);
        syncPlayer(primary);
        cleared++;

        ServerPlayer linked = null;
        // For an incarnate the partner is its stored vessel. For anyone else, the online players
        // are searched for an incarnate linked to this player.
        if (IncarnationDataUtil.isIncarnatedSoul(primary)) {
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(primary);
            if (vesselUUID != null) {
                linked = server.m_6846_().m_11259_(vesselUUID);
            }
        } else {
            linked = findOnlineLinkedIncarnated(server, primary.m_20148_());
        }

        // A player linked to itself is not cleared or counted twice.
        if (linked != null && !linked.m_20148_().equals(primary.m_20148_())) {
            IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(linked, 0L);
            syncPlayer(linked);
            cleared++;
        }

        return new StartResult(true, Component.m_237113_("Innate Severance cooldown reset for " + cleared + " player(s)."));
    }

    /**
     * The chosen trait set falls back to the former traits when empty. It then loses VESSEL and
     * gains INCARNATED: a chosen {VESSEL, X} becomes {X, INCARNATED}.
     */
    public static StartResult choosePostWinBody(ServerPlayer incarnated, boolean inheritVesselBody) {
        if (incarnated == null || incarnated.m_20194_() == null) {
            return new StartResult(false, Component.m_237113_("Server not available."));
        }

        if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) {
            return new StartResult(false, Component.m_237113_("Only an incarnated soul can finalize this choice."));
        }

        if (!isPostWinChoicePending(incarnated)) {
            return new StartResult(false, Component.m_237113_("No pending Innate Severance body choice."));
        }

        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        Set<Trait> chosenTraits = readTraitSnapshot(root, inheritVesselBody ? KEY_POST_WIN_VESSEL_TRAITS : KEY_POST_WIN_FORMER_TRAITS);
        if (chosenTraits.isEmpty()) {
            chosenTraits = readTraitSnapshot(root, KEY_POST_WIN_FORMER_TRAITS);
        }

        Set<Trait> sanitizedTraits = EnumSet.noneOf(Trait.class);
        sanitizedTraits.addAll(chosenTraits);
        sanitizedTraits.remove(Trait.VESSEL);
        sanitizedTraits.add(Trait.INCARNATED);

        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (incarnatedCap != null) {
            incarnatedCap.setTraits(sanitizedTraits);
        }

        ResourceKey<Level> returnDim = readPostWinReturnDimension(root);
        BlockPos returnPos = readPostWinReturnPos(root);
        // Yaw and pitch fall back to the player's current values when the keys are missing.
        float returnYaw = root.m_128425_(KEY_POST_WIN_RETURN_YAW, Tag.TAG_FLOAT)
            ? root.m_128457_(KEY_POST_WIN_RETURN_YAW)
            : incarnated.m_146908_();
        float returnPitch = root.m_128425_(KEY_POST_WIN_RETURN_PITCH, Tag.TAG_FLOAT)
            ? root.m_128457_(KEY_POST_WIN_RETURN_PITCH)
            : incarnated.m_146909_();

        // All post-win keys are read above, before clearPostWinChoiceData removes them. Removing
        // the prompt stops the tick loop from resending the screen.
        unlinkIncarnated(incarnated);
        teleportToSavedPoint(incarnated, returnDim, returnPos, returnYaw, returnPitch, GameType.SURVIVAL, null);
        clearPostWinChoiceData(incarnated);
        syncPlayer(incarnated);
        PENDING_POST_WIN_PROMPTS.remove(incarnated.m_20148_());

        if (inheritVesselBody) {
            return new StartResult(true, Component.m_237113_("You inherited the vessel's body traits."));
        }
        return new StartResult(true, Component.m_237113_("You returned to your former body and traits."));
    }

    /**
     * A player with no duel gives null, and the null check keeps two idle players from matching.
     */
    public static boolean arePlayersInSameActiveDuel(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null) {
            return false;
        }

        Integer firstDuel = ACTIVE_BY_PLAYER.get(first.m_20148_());
        Integer secondDuel = ACTIVE_BY_PLAYER.get(second.m_20148_());
        return firstDuel != null && firstDuel.equals(secondDuel);
    }

    /**
     * Each tick runs countdowns, queued forced outcomes, post-win prompts and then live duels, in
     * that order. Each loop walks a copy, because activation, cancellation and resolution change
     * the maps it reads.
     */
    public static void onServerTick(MinecraftServer server, long now) {
        if (!PENDING_STARTS_BY_INSTANCE.isEmpty()) {
            List<PendingDuelStart> pendingStarts = new ArrayList<>(PENDING_STARTS_BY_INSTANCE.values());
            for (PendingDuelStart pending : pendingStarts) {
                ServerPlayer incarnated = server.m_6846_().m_11259_(pending.incarnatedUUID());
                ServerPlayer vessel = server.m_6846_().m_11259_(pending.vesselUUID());

                // A countdown is canceled as soon as either player is offline or dead, before its
                // start tick is checked.
                if (incarnated == null || vessel == null || !incarnated.m_6084_() || !vessel.m_6084_()) {
                    cancelPendingStart(server, pending, Component.m_237113_("Innate Severance canceled: a participant became unavailable."));
                    continue;
                }

                long remainingTicks = pending.startAtTick() - now;
                if (remainingTicks <= 0L) {
                    activatePendingStart(server, pending, now);
                    continue;
                }

                // Announces only on whole seconds: 300 ticks left gives 15s and 280 gives 14s,
                // while 290 sends nothing.
                if (remainingTicks % 20L == 0L) {
                    long remainingSeconds = Math.max(1L, remainingTicks / 20L);
                    Component countdown = Component.m_237113_("Innate Severance starts in " + remainingSeconds + "s.")
                        .m_130940_(ChatFormatting.GRAY);
                    incarnated.m_213846_(countdown);
                    vessel.m_213846_(countdown);
                }
            }
        }

        // The map is copied and cleared first, so outcomes queued during these resolutions wait
        // for the next tick. Entries whose duel already ended are skipped.
        if (!PENDING_FORCED_OUTCOMES.isEmpty()) {
            Map<Integer, PendingForcedOutcome> forcedOutcomes = new HashMap<>(PENDING_FORCED_OUTCOMES);
            PENDING_FORCED_OUTCOMES.clear();
            for (Map.Entry<Integer, PendingForcedOutcome> entry : forcedOutcomes.entrySet()) {
                ActiveDuel duel = ACTIVE_BY_INSTANCE.get(entry.getKey());
                if (duel == null) {
                    continue;
                }
                PendingForcedOutcome forced = entry.getValue();
                resolveDuel(server, duel, forced.incarnateWon(), forced.outcome());
            }
        }

        processPendingPostWinPrompts(server, now);

        if (ACTIVE_BY_INSTANCE.isEmpty()) {
            return;
        }

        List<ActiveDuel> activeDuels = new ArrayList<>(ACTIVE_BY_INSTANCE.values());
        for (ActiveDuel duel : activeDuels) {
            ServerPlayer incarnated = server.m_6846_().m_11259_(duel.incarnatedUUID());
            ServerPlayer vessel = server.m_6846_().m_11259_(duel.vesselUUID());

            // Either participant missing from the player list ends the duel as an incarnate loss.
            if (incarnated == null || vessel == null) {
                resolveDuel(server, duel, false, Component.m_237113_("Severance duel interrupted by disconnect. Link preserved."));
                continue;
            }

            // 6.0 is the knock-out threshold. A living incarnate at or below it goes to spectator
            // and its loss is queued for the next tick, while a dead one resolves now. The
            // incarnate is checked first, so if both are down the incarnate loses.
            if (!incarnated.m_6084_() || incarnated.m_21223_() <= 6.0F) {
                if (incarnated.m_6084_()) {
                    handleIncarnatedDeathInDuel(incarnated);
                } else {
                    resolveDuel(server, duel, false, Component.m_237113_("Vessel victory. Link preserved."));
                }
                continue;
            } else if (!vessel.m_6084_() || vessel.m_21223_() <= 6.0F) {
                if (vessel.m_6084_()) {
                    handleVesselDeathInDuel(vessel);
                } else {
                    resolveDuel(server, duel, true, Component.m_237113_("Innate Severance succeeded. You are independent."));
                }
                continue;
            }

            // A timeout is an incarnate loss, the same as a vessel victory apart from the message.
            if (now - duel.startTick() >= getConfiguredTimeoutTicks()) {
                resolveDuel(server, duel, false, Component.m_237113_("Severance duel timed out. Link preserved."));
                continue;
            }

            // Continuous anti-escape correction for either participant.
            keepParticipantInsideArena(incarnated, server, duel, true);
            keepParticipantInsideArena(vessel, server, duel, false);
            pushOutNonParticipants(server, duel);

            // Outsiders are hidden from the participants, and the participants from them, only
            // while the config switch is on.
            if (ConfigHolder.SERVER.innateSeveranceTrackingIsolationEnabled.get()) {
                pruneCrossDuelVisibility(server, duel, incarnated, vessel);
            }
        }
    }

    /**
     * Returns true only when an active duel was resolved; a canceled countdown returns false. When
     * the dead player is the incarnate, its return waits for the respawn.
     */
    public static boolean onParticipantDeath(ServerPlayer dead) {
        PendingDuelStart pending = getPendingStartByPlayer(dead);
        if (pending != null && dead.m_20194_() != null) {
            cancelPendingStart(dead.m_20194_(), pending, Component.m_237113_("Innate Severance canceled: a participant died."));
            return false;
        }

        ActiveDuel duel = getDuelByPlayer(dead);
        if (duel == null || dead.m_20194_() == null) {
            return false;
        }

        boolean incarnateWon = dead.m_20148_().equals(duel.vesselUUID());
        Component message = incarnateWon
            ? Component.m_237113_("Innate Severance succeeded. You are independent.")
            : Component.m_237113_("Vessel victory. Link preserved.");
        resolveDuel(dead.m_20194_(), duel, incarnateWon, message, dead.m_20148_().equals(duel.incarnatedUUID()), null, null);
        return true;
    }

    /**
     * The quitter loses. The leaving player is passed in directly, so resolveDuel does not look it
     * up by UUID.
     */
    public static boolean onParticipantLogout(ServerPlayer player) {
        PendingDuelStart pending = getPendingStartByPlayer(player);
        if (pending != null && player.m_20194_() != null) {
            cancelPendingStart(player.m_20194_(), pending, Component.m_237113_("Innate Severance canceled: a participant disconnected."));
            return true;
        }

        ActiveDuel duel = getDuelByPlayer(player);
        if (duel == null || player.m_20194_() == null) {
            return false;
        }

        boolean quitterWasIncarnated = player.m_20148_().equals(duel.incarnatedUUID());
        boolean incarnateWon = !quitterWasIncarnated;
        Component outcome = incarnateWon
            ? Component.m_237113_("Vessel disconnected. Innate Severance succeeded.")
            : Component.m_237113_("Incarnated disconnected. Vessel victory. Link preserved.");

        resolveDuel(player.m_20194_(), duel, incarnateWon, outcome, false,
            quitterWasIncarnated ? player : null,
            quitterWasIncarnated ? null : player);
        return true;
    }

    /**
     * Queued inventory restores run before the pending return, so they apply even when no return
     * is pending.
     */
    public static boolean onParticipantRespawn(ServerPlayer player) {
        maybeRestoreIncarnatedInventory(player);
        maybeHandleVesselRespawnInventoryRestore(player);

        PendingRespawnReturn pending = PENDING_RESPAWN_RETURNS.remove(player.m_20148_());
        if (pending == null) {
            return false;
        }

        teleportToSavedPoint(player, pending.dimension(), pending.position(), pending.yRot(), pending.xRot(), pending.gameType(), pending.cameraTargetUUID());
        if (pending.message() != null) {
            player.m_213846_(pending.message());
        }
        syncPlayer(player);
        return true;
    }

    public static void onPlayerLogin(ServerPlayer player) {
        // A snapshot held only in persistent data, as after a restart, is queued for the restore
        // below unless a duel or another restore still holds it. In the soul dimension, leaving
        // the domain gives it back instead.
        DuelInventorySnapshot saved = readSavedInventorySnapshot(player);
        if (saved != null && !isInSoulDimension(player) && !ACTIVE_BY_PLAYER.containsKey(player.m_20148_()) && !DUEL_INCARNATED_INVENTORY_SNAPSHOTS.containsKey(player.m_20148_())
            && PENDING_VESSEL_RESPAWN_INVENTORY_RESTORES.values().stream().noneMatch(pending -> pending.incarnatedUUID().equals(player.m_20148_()))) {
            PENDING_INCARNATED_INVENTORY_RESTORES.putIfAbsent(player.m_20148_(), saved);
        }
        maybeRestoreIncarnatedInventory(player);
        maybeHandleVesselRespawnInventoryRestore(player);

        // A vessel defeated while offline goes to spawn now, and only if it is alive.
        if (PENDING_VESSEL_RETURN.remove(player.m_20148_()) && player.m_6084_()) {
            returnVesselToOverworldSpawn(player);
            player.m_213846_(Component.m_237113_("You were defeated in Innate Severance.").m_130940_(ChatFormatting.YELLOW));
        }

        // A severance flag with no live duel behind it, as after a restart, is cleared.
        if (IncarnationDataUtil.isInnateSeveranceActive(player) && !ACTIVE_BY_PLAYER.containsKey(player.m_20148_())) {
            IncarnationDataUtil.clearInnateSeveranceState(player);
        }

        // An incarnate's arena is prepared at login. With a choice still pending, the player is
        // taken into the soul dimension and prompted two ticks later.
        if (IncarnationDataUtil.isIncarnatedSoul(player)) {
            ServerPlayer vessel = null;
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
            if (vesselUUID != null) {
                vessel = player.m_20194_().m_6846_().m_11259_(vesselUUID);
            }
            ensureSoulDomainPrepared(player, vessel);
            if (isPostWinChoicePending(player)) {
                // Bring the player back into the soul dimension to make the pending choice.
                visitSoulDomain(player);
                queuePostWinPrompt(player, player.m_284548_().m_46467_() + 2L);
            }
        }
    }

    /**
     * Decides only by whether the target stands inside a duel arena. It cancels hits on outsiders
     * there, and hits on participants by outsiders or by non-player attackers. Returns true when
     * it canceled the event.
     */
    public static boolean handleDuelDamageIsolation(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer target) || target.m_20194_() == null) {
            return false;
        }

        ActiveDuel targetDuel = getDuelForPosition(target.m_284548_(), target.m_20183_());
        if (targetDuel == null) {
            return false;
        }

        boolean targetIsParticipant = targetDuel.hasPlayer(target.m_20148_());

        Entity attackerEntity = event.getSource().m_7639_();
        // A non-player attacker gets no UUID, so it counts as a non-participant.
        UUID attackerUUID = attackerEntity instanceof ServerPlayer attacker ? attacker.m_20148_() : null;
        boolean attackerIsParticipant = attackerUUID != null && targetDuel.hasPlayer(attackerUUID);

        if (!targetIsParticipant) {
            event.setCanceled(true);
            return true;
        }

        if (attackerEntity == null) {
            // Non-direct sources inside the arena are allowed only if the target is a participant.
            return false;
        }

        if (!attackerIsParticipant) {
            event.setCanceled(true);
            return true;
        }

        return false;
    }

    /**
     * Keeps the incarnate alive at 5% of its maximum, and never below 1: a maximum of 20 gives
     * 1.0. It switches to spectator, watches the vessel and queues a vessel victory.
     */
    public static boolean handleIncarnatedDeathInDuel(ServerPlayer dead) {
        if (dead == null || dead.m_20194_() == null) {
            return false;
        }

        ActiveDuel duel = getDuelByPlayer(dead);
        if (duel == null || !dead.m_20148_().equals(duel.incarnatedUUID())) {
            return false;
        }

        dead.m_21153_(Math.max(1.0F, dead.m_21233_() * 0.05F));
        if (!dead.m_5833_()) {
            dead.m_143403_(GameType.SPECTATOR);
        }

        ServerPlayer vessel = dead.m_20194_().m_6846_().m_11259_(duel.vesselUUID());
        if (vessel != null) {
            dead.m_9213_(vessel);
        }
        PENDING_FORCED_OUTCOMES.putIfAbsent(duel.instanceId(),
            new PendingForcedOutcome(false, Component.m_237113_("Vessel victory. Link preserved.")));
        return true;
    }

    /**
     * Mirror of the incarnate case, but the vessel's camera stays on itself and an incarnate
     * victory is queued.
     */
    public static boolean handleVesselDeathInDuel(ServerPlayer dead) {
        if (dead == null || dead.m_20194_() == null) {
            return false;
        }

        ActiveDuel duel = getDuelByPlayer(dead);
        if (duel == null || !dead.m_20148_().equals(duel.vesselUUID())) {
            return false;
        }

        dead.m_21153_(Math.max(1.0F, dead.m_21233_() * 0.05F));
        if (!dead.m_5833_()) {
            dead.m_143403_(GameType.SPECTATOR);
        }
        dead.m_9213_(dead);
        PENDING_FORCED_OUTCOMES.putIfAbsent(duel.instanceId(),
            new PendingForcedOutcome(true, Component.m_237113_("Innate Severance succeeded. You are independent.")));
        return true;
    }

    /**
     * Inside any active arena, only that duel's two participants may use items.
     */
    public static boolean shouldBlockItemUseInArena(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ActiveDuel duel = getDuelForPosition(player.m_284548_(), player.m_20183_());
        return duel != null && !duel.hasPlayer(player.m_20148_());
    }

    /**
     * Every block in the column of any active duel counts as protected, whoever is asking.
     */
    public static boolean isProtectedArenaBlock(ServerLevel level, BlockPos pos) {
        return level != null && pos != null && getDuelForPosition(level, pos) != null;
    }

    /**
     * Matches any block of the jujutsu_kaisen namespace whose path contains "domain".
     */
    public static boolean isDomainBarrierBlock(BlockState state) {
        if (state == null) {
            return false;
        }

        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && "jujutsu_kaisen".equals(id.m_135827_()) && id.m_135815_().contains("domain");
    }

    /**
     * For each duel whose arena holds the observer or the tracked entity, tracking is blocked when
     * exactly one of them is a participant. It is also blocked when a participant watches
     * something outside the arena. A mob inside the arena therefore stays hidden from the
     * participants.
     */
    public static boolean shouldBlockTracking(ServerPlayer observer, Entity trackedEntity) {
        if (observer == null || trackedEntity == null || ACTIVE_BY_INSTANCE.isEmpty() || !ConfigHolder.SERVER.innateSeveranceTrackingIsolationEnabled.get()) {
            return false;
        }

        if (trackedEntity instanceof ServerPlayer trackedPlayer && trackedPlayer.m_20148_().equals(observer.m_20148_())) {
            return false;
        }

        for (ActiveDuel duel : ACTIVE_BY_INSTANCE.values()) {
            boolean observerInBounds = observer.m_284548_().m_46472_().equals(SOUL_DIMENSION) && duel.contains(observer.m_20183_());
            boolean trackedInBounds = trackedEntity.m_9236_().m_46472_().equals(SOUL_DIMENSION) && duel.contains(trackedEntity.m_20183_());

            if (!observerInBounds && !trackedInBounds) {
                continue;
            }

            boolean observerParticipant = duel.hasPlayer(observer.m_20148_());
            boolean trackedParticipant = trackedEntity instanceof ServerPlayer trackedPlayer && duel.hasPlayer(trackedPlayer.m_20148_());

            if (observerParticipant != trackedParticipant) {
                return true;
            }

            if (observerParticipant && !trackedInBounds) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plain form with no forced respawn deferral and no player overrides.
     */
    private static void resolveDuel(MinecraftServer server, ActiveDuel duel, boolean incarnateWon, Component outcome) {
        resolveDuel(server, duel, incarnateWon, outcome, false, null, null);
    }

    /**
     * Form with player overrides but no forced respawn deferral.
     */
    private static void resolveDuel(MinecraftServer server,
                                    ActiveDuel duel,
                                    boolean incarnateWon,
                                    Component outcome,
                                    ServerPlayer incarnatedOverride,
                                    ServerPlayer vesselOverride) {
        resolveDuel(server, duel, incarnateWon, outcome, false, incarnatedOverride, vesselOverride);
    }

    /**
     * Sets both cooldowns, runs the win or loss branch, clears the duel state and syncs the
     * players, in that order. The overrides stand in for players the server lookup cannot return.
     */
    private static void resolveDuel(MinecraftServer server,
                                    ActiveDuel duel,
                                    boolean incarnateWon,
                                    Component outcome,
                                    boolean forceIncarnatedRespawnDefer,
                                    ServerPlayer incarnatedOverride,
                                    ServerPlayer vesselOverride) {
        ServerPlayer incarnated = incarnatedOverride != null
            ? incarnatedOverride
            : server.m_6846_().m_11259_(duel.incarnatedUUID());
        ServerPlayer vessel = vesselOverride != null
            ? vesselOverride
            : server.m_6846_().m_11259_(duel.vesselUUID());

        // Cooldown ends here are measured in the primary level's game time.
        long resolvedAt = server.m_129783_().m_46467_();
        if (incarnated != null) {
            IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(incarnated, resolvedAt + getConfiguredCooldownTicks());
        }
        if (vessel != null) {
            IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(vessel, resolvedAt + getConfiguredCooldownTicks());
        }

        if (incarnateWon) {
            if (incarnated != null) {
                // The post-win data is written before the prompt is queued; otherwise
                // processPendingPostWinPrompts would drop the prompt as not pending.
                preparePostWinChoiceData(incarnated, vessel);
                incarnated.m_143403_(GameType.SURVIVAL);
                incarnated.m_9213_(incarnated);
                incarnated.m_213846_(Component.m_237113_("Choose your fate to finalize Innate Severance.").m_130940_(ChatFormatting.LIGHT_PURPLE));
                queuePostWinPrompt(incarnated, resolvedAt + 2L);
            }
            if (vessel != null) {
                IncarnationDataUtil.setBeingControlled(vessel, false);
                IncarnationDataUtil.setControllerUUID(vessel, null);
                IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
                IncarnationDataUtil.setLinkedHealth(vessel, -1.0F);
                returnVesselToOverworldSpawn(vessel);
                vessel.m_213846_(Component.m_237113_("You were defeated in Innate Severance.").m_130940_(ChatFormatting.YELLOW));
            } else {
                // An offline vessel is sent to spawn at its next login.
                PENDING_VESSEL_RETURN.add(duel.vesselUUID());
            }
            // The incarnate's items come back only once the defeated vessel is alive, or at once
            // if the vessel already is.
            deferIncarnatedInventoryRestoreUntilVesselRespawn(duel, incarnated, vessel);
        } else {
            if (vessel != null) {
                teleportToSavedPoint(vessel,
                    IncarnationDataUtil.getInnateSeveranceReturnDimension(vessel),
                    IncarnationDataUtil.getInnateSeveranceReturnPos(vessel),
                    IncarnationDataUtil.getInnateSeveranceReturnYaw(vessel),
                    IncarnationDataUtil.getInnateSeveranceReturnPitch(vessel),
                    GameType.SURVIVAL,
                    null);
                vessel.m_213846_(outcome.m_6881_().m_130940_(ChatFormatting.YELLOW));
            }

            if (incarnated != null) {
                // The return waits for the respawn when the caller asks for it or when the
                // incarnate is dead or dying.
                boolean shouldDeferToRespawn = forceIncarnatedRespawnDefer || !incarnated.m_6084_() || incarnated.m_21224_() || incarnated.m_21223_() <= 0.0F;
                if (shouldDeferToRespawn) {
                    PENDING_RESPAWN_RETURNS.put(incarnated.m_20148_(), new PendingRespawnReturn(
                        IncarnationDataUtil.getInnateSeveranceReturnDimension(incarnated),
                        IncarnationDataUtil.getInnateSeveranceReturnPos(incarnated),
                        IncarnationDataUtil.getInnateSeveranceReturnYaw(incarnated),
                        IncarnationDataUtil.getInnateSeveranceReturnPitch(incarnated),
                        GameType.SPECTATOR,
                        duel.vesselUUID(),
                        outcome.m_6881_().m_130940_(ChatFormatting.RED)));
                } else {
                    teleportToSavedPoint(incarnated,
                        IncarnationDataUtil.getInnateSeveranceReturnDimension(incarnated),
                        IncarnationDataUtil.getInnateSeveranceReturnPos(incarnated),
                        IncarnationDataUtil.getInnateSeveranceReturnYaw(incarnated),
                        IncarnationDataUtil.getInnateSeveranceReturnPitch(incarnated),
                        GameType.SPECTATOR,
                        duel.vesselUUID());
                        incarnated.m_213846_(outcome.m_6881_().m_130940_(ChatFormatting.RED));
                }
                // With a configured cooldown of 600 s (12000 ticks), the loss floor of 18000 ticks
                // wins, so the cooldown ends at resolvedAt + 18000.
                long lossCooldownUntil = resolvedAt + INCARNATE_LOSS_COOLDOWN_TICKS;
                IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(incarnated,
                    Math.max(IncarnationDataUtil.getInnateSeveranceCooldownUntilTick(incarnated), lossCooldownUntil));
            }
            restoreIncarnatedInventoryNowOrDefer(duel, incarnated);
        }

        // Runs after the outcome branch, which reads the saved return points. The maps are cleaned
        // even when a player is offline.
        clearDuelState(duel, incarnated, vessel);

        if (incarnated != null) {
            syncPlayer(incarnated);
        }
        if (vessel != null) {
            syncPlayer(vessel);
        }
    }

    /**
     * Removes every map entry for the duel, including a queued forced outcome, and clears the
     * severance flags of any online player.
     */
    private static void clearDuelState(ActiveDuel duel, ServerPlayer incarnated, ServerPlayer vessel) {
        ACTIVE_BY_INSTANCE.remove(duel.instanceId());
        ACTIVE_BY_PLAYER.remove(duel.incarnatedUUID());
        ACTIVE_BY_PLAYER.remove(duel.vesselUUID());
        PENDING_FORCED_OUTCOMES.remove(duel.instanceId());

        if (incarnated != null) {
            IncarnationDataUtil.clearInnateSeveranceState(incarnated);
        }
        if (vessel != null) {
            IncarnationDataUtil.clearInnateSeveranceState(vessel);
        }
    }

    /**
     * Replaces any earlier prompt time for the player; a negative time becomes 0.
     */
    private static void queuePostWinPrompt(ServerPlayer incarnated, long promptAtTick) {
        if (incarnated == null) {
            return;
        }
        PENDING_POST_WIN_PROMPTS.put(incarnated.m_20148_(), Math.max(0L, promptAtTick));
    }

    /**
     * Offline players keep their entry, and players no longer pending lose it. A due player is
     * moved into the soul dimension and sent the screen, or retried 20 ticks later if the move
     * failed.
     */
    private static void processPendingPostWinPrompts(MinecraftServer server, long now) {
        if (server == null || PENDING_POST_WIN_PROMPTS.isEmpty()) {
            return;
        }

        Map<UUID, Long> pending = new HashMap<>(PENDING_POST_WIN_PROMPTS);
        for (Map.Entry<UUID, Long> entry : pending.entrySet()) {
            UUID playerUUID = entry.getKey();
            ServerPlayer player = server.m_6846_().m_11259_(playerUUID);
            if (player == null) {
                continue;
            }

            if (!isPostWinChoicePending(player)) {
                PENDING_POST_WIN_PROMPTS.remove(playerUUID);
                continue;
            }

            if (entry.getValue() > now) {
                continue;
            }

            if (!isInSoulDimension(player)) {
                visitSoulDomain(player);
            }
            if (!isInSoulDimension(player)) {
                PENDING_POST_WIN_PROMPTS.put(playerUUID, now + POST_WIN_PROMPT_RETRY_TICKS);
                continue;
            }

            IncarnationPacketHandler.INSTANCE.sendTo(new OpenInnateSeveranceOutcomeS2CPacket(),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            // The next send is scheduled even after a successful one, so the screen keeps coming
            // back until choosePostWinBody removes the entry.
            PENDING_POST_WIN_PROMPTS.put(playerUUID, now + POST_WIN_PROMPT_RETRY_TICKS);
        }
    }

    /**
     * Resets every link, takeover, enchain and shrine field so the player no longer counts as
     * incarnated.
     */
    private static void unlinkIncarnated(ServerPlayer incarnated) {
        IncarnationDataUtil.setIncarnatedSoul(incarnated, false);
        IncarnationDataUtil.setVesselUUID(incarnated, null);
        IncarnationDataUtil.setPendingTakeoverUUID(incarnated, null);
        IncarnationDataUtil.setPendingEnchainUUID(incarnated, null);
        IncarnationDataUtil.setEnchainPactAccepted(incarnated, false);
        IncarnationDataUtil.setEnchainActive(incarnated, false);
        IncarnationDataUtil.setEnchainStartTick(incarnated, 0L);
        IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
        IncarnationDataUtil.setPreLinkShrineRestrictionActive(incarnated, false);
        IncarnationDataUtil.setSelectedShrineIndex(incarnated, -1);
        IncarnationDataUtil.setLinkedHealth(incarnated, -1.0F);
        IncarnationDataUtil.resetOfflinePossessionState(incarnated);
        IncarnationDataUtil.syncCoreIncarnationCapability(incarnated);
    }

    /**
     * Copies the vessel's traits with the same cleanup as the post-win choice: VESSEL removed and
     * INCARNATED added. Nothing changes if either player has no sorcerer data.
     */
    private static void inheritVesselIdentity(ServerPlayer vessel, ServerPlayer incarnated) {
        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (vesselCap == null || incarnatedCap == null) {
            return;
        }

        Set<Trait> inherited = EnumSet.noneOf(Trait.class);
        Set<Trait> vesselTraits = vesselCap.getTraits();
        if (vesselTraits != null) {
            inherited.addAll(vesselTraits);
        }
        inherited.remove(Trait.VESSEL);
        inherited.add(Trait.INCARNATED);
        incarnatedCap.setTraits(inherited);
    }

    private static void captureFormerTraitsSnapshot(ServerPlayer incarnated) {
        if (incarnated == null) {
            return;
        }
        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        Set<Trait> formerTraits = readCurrentTraits(incarnated);
        writeTraitSnapshot(root, KEY_POST_WIN_FORMER_TRAITS, formerTraits);
        // The root is stored back so the writes also land when the compound did not exist yet.
        incarnated.getPersistentData().m_128365_(INCARNATION_ROOT, root);
    }

    /**
     * Former traits come from the pre-duel snapshot, or from the current traits if that is empty.
     * Vessel traits are empty when the vessel is offline, and choosePostWinBody then falls back to
     * the former traits.
     */
    private static void preparePostWinChoiceData(ServerPlayer incarnated, ServerPlayer vessel) {
        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        root.m_128379_(KEY_POST_WIN_PENDING, true);

        Set<Trait> formerTraits = readTraitSnapshot(root, KEY_POST_WIN_FORMER_TRAITS);
        if (formerTraits.isEmpty()) {
            formerTraits = readCurrentTraits(incarnated);
        }
        writeTraitSnapshot(root, KEY_POST_WIN_FORMER_TRAITS, formerTraits);

        Set<Trait> vesselTraits = vessel != null ? readCurrentTraits(vessel) : Set.of();
        writeTraitSnapshot(root, KEY_POST_WIN_VESSEL_TRAITS, vesselTraits);

        BlockPos returnPos = IncarnationDataUtil.getInnateSeveranceReturnPos(incarnated);
        ResourceKey<Level> returnDim = IncarnationDataUtil.getInnateSeveranceReturnDimension(incarnated);
        root.m_128405_(KEY_POST_WIN_RETURN_X, returnPos.m_123341_());
        root.m_128405_(KEY_POST_WIN_RETURN_Y, returnPos.m_123342_());
        root.m_128405_(KEY_POST_WIN_RETURN_Z, returnPos.m_123343_());
        // The dimension is stored as the text of its resource location and rebuilt from it in
        // readPostWinReturnDimension.
        root.m_128359_(KEY_POST_WIN_RETURN_DIM, returnDim.m_135782_().toString());
        root.m_128350_(KEY_POST_WIN_RETURN_YAW, IncarnationDataUtil.getInnateSeveranceReturnYaw(incarnated));
        root.m_128350_(KEY_POST_WIN_RETURN_PITCH, IncarnationDataUtil.getInnateSeveranceReturnPitch(incarnated));
        incarnated.getPersistentData().m_128365_(INCARNATION_ROOT, root);
    }

    private static boolean isPostWinChoicePending(ServerPlayer incarnated) {
        if (incarnated == null) {
            return false;
        }
        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        // A missing key reads as false, so players with no post-win data are never pending.
        return root.m_128471_(KEY_POST_WIN_PENDING);
    }

    private static void clearPostWinChoiceData(ServerPlayer incarnated) {
        if (incarnated == null) {
            return;
        }
        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        root.m_128473_(KEY_POST_WIN_PENDING);
        root.m_128473_(KEY_POST_WIN_FORMER_TRAITS);
        root.m_128473_(KEY_POST_WIN_VESSEL_TRAITS);
        root.m_128473_(KEY_POST_WIN_RETURN_X);
        root.m_128473_(KEY_POST_WIN_RETURN_Y);
        root.m_128473_(KEY_POST_WIN_RETURN_Z);
        root.m_128473_(KEY_POST_WIN_RETURN_DIM);
        root.m_128473_(KEY_POST_WIN_RETURN_YAW);
        root.m_128473_(KEY_POST_WIN_RETURN_PITCH);
        incarnated.getPersistentData().m_128365_(INCARNATION_ROOT, root);
    }

    /**
     * Returns a new set, so changing it does not change the capability's own traits.
     */
    private static Set<Trait> readCurrentTraits(ServerPlayer player) {
        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        Set<Trait> traits = EnumSet.noneOf(Trait.class);
        if (cap == null || cap.getTraits() == null) {
            return traits;
        }
        traits.addAll(cap.getTraits());
        return traits;
    }

    private static void writeTraitSnapshot(CompoundTag root, String key, Set<Trait> traits) {
        ListTag list = new ListTag();
        for (Trait trait : traits) {
            list.add(StringTag.m_129297_(trait.name()));
        }
        root.m_128365_(key, list);
    }

    /**
     * Blank names and names that are no longer enum constants are skipped, so a removed trait
     * drops out without failing.
     */
    private static Set<Trait> readTraitSnapshot(CompoundTag root, String key) {
        Set<Trait> traits = EnumSet.noneOf(Trait.class);
        if (root == null || !root.m_128425_(key, Tag.TAG_LIST)) {
            return traits;
        }

        ListTag list = root.m_128437_(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            String name = list.m_128778_(i);
            if (name == null || name.isBlank()) {
                continue;
            }

            try {
                traits.add(Trait.valueOf(name));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return traits;
    }

    private static BlockPos readPostWinReturnPos(CompoundTag root) {
        if (root == null
            || !root.m_128425_(KEY_POST_WIN_RETURN_X, Tag.TAG_INT)
            || !root.m_128425_(KEY_POST_WIN_RETURN_Y, Tag.TAG_INT)
            || !root.m_128425_(KEY_POST_WIN_RETURN_Z, Tag.TAG_INT)) {
            // Without all three coordinates, the fixed fallback BlockPos.f_121853_ is used.
            return BlockPos.f_121853_;
        }
        return new BlockPos(root.m_128451_(KEY_POST_WIN_RETURN_X),
            root.m_128451_(KEY_POST_WIN_RETURN_Y),
            root.m_128451_(KEY_POST_WIN_RETURN_Z));
    }

    private static ResourceKey<Level> readPostWinReturnDimension(CompoundTag root) {
        if (root == null || !root.m_128425_(KEY_POST_WIN_RETURN_DIM, Tag.TAG_STRING)) {
            // Falls back to Level.f_46428_, the same key returnVesselToOverworldSpawn sends
            // vessels to.
            return Level.f_46428_;
        }
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(root.m_128461_(KEY_POST_WIN_RETURN_DIM)));
    }

    /**
     * Takes the first technique that has a domain: the incarnate's own, then the active vessel
     * technique, then the vessel's. Failing all three, it returns the incarnate's own, which may
     * be null.
     */
    private static CursedTechnique resolveArenaTechnique(ServerPlayer incarnated, ServerPlayer vessel) {
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        CursedTechnique incarnatedTechnique = incarnatedCap != null ? incarnatedCap.getTechnique() : null;
        if (hasDomain(incarnatedTechnique)) {
            return incarnatedTechnique;
        }

        CursedTechnique activeVesselTechnique = IncarnationDataUtil.resolveActiveVesselTechniqueForSync(incarnated);
        if (hasDomain(activeVesselTechnique)) {
            return activeVesselTechnique;
        }

        ISorcererData vesselCap = vessel != null
            ? vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null)
            : null;
        CursedTechnique vesselTechnique = vesselCap != null ? vesselCap.getTechnique() : null;
        if (hasDomain(vesselTechnique)) {
            return vesselTechnique;
        }

        return incarnatedTechnique;
    }

    private static boolean hasDomain(CursedTechnique technique) {
        return technique != null && technique.getDomain() != null;
    }

    /**
     * Returns the first online incarnate whose stored vessel is this UUID, or null.
     */
    private static ServerPlayer findOnlineLinkedIncarnated(MinecraftServer server, UUID vesselUUID) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                continue;
            }

            UUID linkedVesselUUID = IncarnationDataUtil.getVesselUUID(player);
            if (linkedVesselUUID != null && linkedVesselUUID.equals(vesselUUID)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Sends the sorcerer data, when present, and the incarnation state, including fragment config
     * and the forced-takeover game rule.
     */
    private static void syncPlayer(ServerPlayer player) {
        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap != null) {
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), player);
        }

        IncarnationPacketHandler.INSTANCE.sendTo(new SyncIncarnationStateS2CPacket(
            IncarnationDataUtil.isIncarnatedSoul(player),
            IncarnationDataUtil.getVesselUUID(player),
            IncarnationDataUtil.isEnchainPactAccepted(player),
            IncarnationDataUtil.isOfflinePossessing(player),
            ConfigHolder.SERVER.defaultIncarnationFragments.get(),
            ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
            IncarnationDataUtil.isUsingVesselTechnique(player),
            IncarnationDataUtil.resolveActiveVesselTechniqueForSync(player),
            IncarnationDataUtil.getTakeoverRemainingTicksForSync(player),
            player.m_284548_().m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
            IncarnationDataUtil.getAvailableShrineCount(player),
            IncarnationDataUtil.isInnateSeveranceReady(player)
        ), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * cooldownUntil is written as soon as the duel starts, so a cooldown stays on record even
     * without a normal resolution. resolveDuel later replaces it.
     */
    private static void markDuelState(ServerPlayer incarnated, ServerPlayer vessel, int instanceId, long cooldownUntil) {
        IncarnationDataUtil.setInnateSeveranceActive(incarnated, true);
        IncarnationDataUtil.setInnateSeveranceInstanceId(incarnated, instanceId);
        IncarnationDataUtil.setInnateSeveranceOpponentUUID(incarnated, vessel.m_20148_());
        IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(incarnated, cooldownUntil);

        IncarnationDataUtil.setInnateSeveranceActive(vessel, true);
        IncarnationDataUtil.setInnateSeveranceInstanceId(vessel, instanceId);
        IncarnationDataUtil.setInnateSeveranceOpponentUUID(vessel, incarnated.m_20148_());
        IncarnationDataUtil.setInnateSeveranceCooldownUntilTick(vessel, cooldownUntil);
    }

    /**
     * The requirement is the larger stored total of the two players, at least 1. An owner total of
     * 3 with no vessel value needs 3; a vessel total of 5 raises it to 5.
     */
    private static FragmentProgress getFragmentProgress(ServerPlayer incarnated, ServerPlayer vessel) {
        CompoundTag ownerData = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        CompoundTag vesselData = vessel.getPersistentData().m_128469_(INCARNATION_ROOT);

        int ownerTotal = Math.max(1, ownerData.m_128451_("stored_total_fragments"));
        int vesselTotal = vesselData.m_128425_("stored_total_fragments", Tag.TAG_INT)
            ? Math.max(1, vesselData.m_128451_("stored_total_fragments"))
            : ownerTotal;
        int required = Math.max(ownerTotal, vesselTotal);
        int consumed = IncarnationDataUtil.getConsumedFragments(vessel, incarnated);

        return new FragmentProgress(consumed, required);
    }

    /**
     * The offset is radius / 3 kept within 4..8: radius 9 gives 4, radius 20 gives 6, radius 30
     * gives 8. The incarnate stands on the −X side and the vessel on the +X side, and the two yaws
     * turn them toward each other.
     */
    private static void teleportToArenaSpawn(ServerPlayer player, ServerLevel soul, BlockPos center, int radius, boolean incarnatedSide) {
        int spawnOffset = Math.max(4, Math.min(8, Math.max(4, radius / 3)));
        BlockPos spawn = incarnatedSide
            ? center.m_7918_(-spawnOffset, 1, 0)
            : center.m_7918_(spawnOffset, 1, 0);
        float yRot = incarnatedSide ? -90.0F : 90.0F;
        player.m_8999_(soul, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, yRot, player.m_146909_());
        player.m_143403_(GameType.SURVIVAL);
        player.m_9213_(player);
        player.m_21153_(player.m_21233_());
        player.f_19789_ = 0.0F;
    }

    /**
     * A participant outside the arena, or in another dimension, is put back on its own start side
     * with the same setup calls as at duel start.
     */
    private static void keepParticipantInsideArena(ServerPlayer player, MinecraftServer server, ActiveDuel duel, boolean incarnatedSide) {
        if (player == null || server == null) {
            return;
        }

        ServerLevel soul = server.m_129880_(SOUL_DIMENSION);
        if (soul == null) {
            return;
        }

        boolean inSoul = player.m_284548_().m_46472_().equals(SOUL_DIMENSION);
        boolean insideBounds = inSoul && duel.contains(player.m_20183_());
        if (!insideBounds) {
            teleportToArenaSpawn(player, soul, duel.center(), duel.radius(), incarnatedSide);
        }
    }

    /**
     * Non-participants standing inside this arena are sent to the primary level's spawn, one block
     * up.
     */
    private static void pushOutNonParticipants(MinecraftServer server, ActiveDuel duel) {
        if (!ConfigHolder.SERVER.innateSeveranceOutsiderPushEnabled.get()) {
            return;
        }

        ServerLevel soul = server.m_129880_(SOUL_DIMENSION);
        if (soul == null) {
            return;
        }

        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (duel.hasPlayer(player.m_20148_())) {
                continue;
            }

            if (!player.m_284548_().m_46472_().equals(SOUL_DIMENSION) || !duel.contains(player.m_20183_())) {
                continue;
            }

            player.m_8999_(overworld, spawn.m_123341_() + 0.5D, spawn.m_123342_() + 1.0D, spawn.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
            player.m_213846_(Component.m_237113_("That mind-domain is sealed from outsiders.").m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Each tick, removes each outsider inside the arena from both participants' clients, and both
     * participants from the outsider's client.
     */
    private static void pruneCrossDuelVisibility(MinecraftServer server, ActiveDuel duel, ServerPlayer incarnated, ServerPlayer vessel) {
        if (incarnated == null || vessel == null) {
            return;
        }

        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (duel.hasPlayer(other.m_20148_())) {
                continue;
            }

            if (!other.m_284548_().m_46472_().equals(SOUL_DIMENSION) || !duel.contains(other.m_20183_())) {
                continue;
            }

            incarnated.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(other.m_19879_()));
            vessel.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(other.m_19879_()));
            other.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(incarnated.m_19879_()));
            other.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(vessel.m_19879_()));
        }
    }

    /**
     * An unknown dimension falls back to the primary level. The camera follows the target if
     * online and otherwise returns to the player.
     */
    private static void teleportToSavedPoint(ServerPlayer player,
                                             ResourceKey<Level> dimension,
                                             BlockPos pos,
                                             float yRot,
                                             float xRot,
                                             GameType gameType,
                                             UUID cameraTargetUUID) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        ServerLevel targetLevel = player.m_20194_().m_129880_(dimension);
        if (targetLevel == null) {
            targetLevel = player.m_20194_().m_129783_();
        }

        player.m_8999_(targetLevel, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, xRot);
        player.m_143403_(gameType);

        if (cameraTargetUUID != null) {
            ServerPlayer cameraTarget = player.m_20194_().m_6846_().m_11259_(cameraTargetUUID);
            if (cameraTarget != null) {
                player.m_9213_(cameraTarget);
            } else {
                player.m_9213_(player);
            }
        } else {
            player.m_9213_(player);
        }
    }

    /**
     * Goes through the player index to the countdown; null if either entry is missing.
     */
    private static PendingDuelStart getPendingStartByPlayer(ServerPlayer player) {
        if (player == null) {
            return null;
        }

        Integer instanceId = PENDING_START_BY_PLAYER.get(player.m_20148_());
        return instanceId != null ? PENDING_STARTS_BY_INSTANCE.get(instanceId) : null;
    }

    /**
     * Nobody has moved yet, so only the maps are cleared. Return points and the trait snapshot
     * stay in persistent data.
     */
    private static void cancelPendingStart(MinecraftServer server, PendingDuelStart pending, Component reason) {
        PENDING_STARTS_BY_INSTANCE.remove(pending.instanceId());
        PENDING_START_BY_PLAYER.remove(pending.incarnatedUUID());
        PENDING_START_BY_PLAYER.remove(pending.vesselUUID());

        ServerPlayer incarnated = server.m_6846_().m_11259_(pending.incarnatedUUID());
        ServerPlayer vessel = server.m_6846_().m_11259_(pending.vesselUUID());
        Component message = reason.m_6881_().m_130940_(ChatFormatting.YELLOW);
        if (incarnated != null) {
            incarnated.m_213846_(message);
        }
        if (vessel != null) {
            vessel.m_213846_(message);
        }
    }

    /**
     * The countdown entries are removed first, so a failure cannot leave the countdown running.
     * The column runs from the center Y to the center Y plus height plus 2: Y 96 with height 12
     * gives 96..110.
     */
    private static void activatePendingStart(MinecraftServer server, PendingDuelStart pending, long now) {
        PENDING_STARTS_BY_INSTANCE.remove(pending.instanceId());
        PENDING_START_BY_PLAYER.remove(pending.incarnatedUUID());
        PENDING_START_BY_PLAYER.remove(pending.vesselUUID());

        ServerPlayer incarnated = server.m_6846_().m_11259_(pending.incarnatedUUID());
        ServerPlayer vessel = server.m_6846_().m_11259_(pending.vesselUUID());
        if (incarnated == null || vessel == null || !incarnated.m_6084_() || !vessel.m_6084_()) {
            return;
        }

        ServerLevel soul = server.m_129880_(SOUL_DIMENSION);
        if (soul == null) {
            Component message = Component.m_237113_("Innate Severance failed: Soul dimension is unavailable.")
                .m_130940_(ChatFormatting.RED);
            incarnated.m_213846_(message);
            vessel.m_213846_(message);
            return;
        }

        ActiveDuel duel = new ActiveDuel(
            pending.instanceId(),
            pending.incarnatedUUID(),
            pending.vesselUUID(),
            pending.center(),
            pending.radius(),
            pending.center().m_123342_(),
            pending.center().m_123342_() + pending.height() + 2,
            now);

        // Any failure after registration is rolled back, including giving back the inventory
        // stripped here.
        try {
            ACTIVE_BY_INSTANCE.put(duel.instanceId(), duel);
            ACTIVE_BY_PLAYER.put(duel.incarnatedUUID(), duel.instanceId());
            ACTIVE_BY_PLAYER.put(duel.vesselUUID(), duel.instanceId());

            markDuelState(incarnated, vessel, duel.instanceId(), now + getConfiguredCooldownTicks());
            // The incarnate's items are stripped before the teleport, so none are carried into the
            // arena.
            DUEL_INCARNATED_INVENTORY_SNAPSHOTS.put(incarnated.m_20148_(), snapshotAndStripInventory(incarnated));

            teleportToArenaSpawn(incarnated, soul, pending.center(), pending.radius(), true);
            teleportToArenaSpawn(vessel, soul, pending.center(), pending.radius(), false);
        } catch (Throwable throwable) {
            rollbackFailedStart(pending.instanceId(), incarnated, vessel);
            SorceryAgeIncarnation.LOGGER.error("Failed to activate innate severance duel instance {}", pending.instanceId(), throwable);
            Component message = Component.m_237113_("Failed to start Innate Severance due to arena setup error.")
                .m_130940_(ChatFormatting.RED);
            incarnated.m_213846_(message);
            vessel.m_213846_(message);
            return;
        }

        syncPlayer(incarnated);
        syncPlayer(vessel);

        incarnated.m_213846_(Component.m_237113_("Innate Severance begins. Defeat your vessel in the mind-domain.").m_130940_(ChatFormatting.DARK_PURPLE));
        vessel.m_213846_(Component.m_237113_("You are challenged in Innate Severance. Defeat the incarnate.").m_130940_(ChatFormatting.RED));
    }

    /**
     * A respawn point is used only when it is set in Level.f_46428_; otherwise the world spawn of
     * the primary level is used.
     */
    private static void returnVesselToOverworldSpawn(ServerPlayer vessel) {
        if (vessel == null || vessel.m_20194_() == null) {
            return;
        }

        BlockPos preferredSpawn = null;
        float preferredYaw = vessel.m_146908_();
        if (Level.f_46428_.equals(vessel.m_8963_()) && vessel.m_8961_() != null) {
            preferredSpawn = vessel.m_8961_();
            preferredYaw = vessel.m_8962_();
        }
        if (preferredSpawn == null) {
            preferredSpawn = vessel.m_20194_().m_129783_().m_220360_();
        }

        teleportToSavedPoint(vessel, Level.f_46428_, preferredSpawn, preferredYaw, vessel.m_146909_(), GameType.SURVIVAL, null);
        vessel.f_19789_ = 0.0F;
    }

    private static ActiveDuel getDuelByPlayer(ServerPlayer player) {
        if (player == null) {
            return null;
        }

        Integer instanceId = ACTIVE_BY_PLAYER.get(player.m_20148_());
        return instanceId != null ? ACTIVE_BY_INSTANCE.get(instanceId) : null;
    }

    /**
     * Returns the first active duel whose column holds the position, and only in the soul
     * dimension.
     */
    private static ActiveDuel getDuelForPosition(ServerLevel level, BlockPos pos) {
        if (level == null || !level.m_46472_().equals(SOUL_DIMENSION)) {
            return null;
        }

        for (ActiveDuel duel : ACTIVE_BY_INSTANCE.values()) {
            if (duel.contains(pos)) {
                return duel;
            }
        }

        return null;
    }

    /**
     * With no active duel, a pending countdown is canceled instead, and it counts as a success.
     */
    private static StartResult forceEndInternal(MinecraftServer server, UUID playerUUID, ForcedResult result) {
        Integer instanceId = ACTIVE_BY_PLAYER.get(playerUUID);
        if (instanceId == null) {
            Integer pendingId = PENDING_START_BY_PLAYER.get(playerUUID);
            if (pendingId != null) {
                PendingDuelStart pending = PENDING_STARTS_BY_INSTANCE.get(pendingId);
                if (pending != null) {
                    cancelPendingStart(server, pending, Component.m_237113_("Innate Severance countdown canceled."));
                    return new StartResult(true, Component.m_237113_("Severance duel #" + pending.instanceId() + " countdown canceled."));
                }
            }
        }

        if (instanceId == null) {
            return new StartResult(false, Component.m_237113_("Target player is not in an active severance duel."));
        }

        ActiveDuel duel = ACTIVE_BY_INSTANCE.get(instanceId);
        if (duel == null) {
            return new StartResult(false, Component.m_237113_("Duel state missing for instance #" + instanceId + "."));
        }

        switch (result) {
            case INCARNATED -> resolveDuel(server, duel, true, Component.m_237113_("Innate Severance force-ended: incarnate victory."));
            case VESSEL -> resolveDuel(server, duel, false, Component.m_237113_("Innate Severance force-ended: vessel victory."));
            case DRAW -> resolveDuel(server, duel, false, Component.m_237113_("Innate Severance force-ended: draw. Link preserved."));
        }

        return new StartResult(true, Component.m_237113_("Severance duel #" + duel.instanceId() + " force-ended."));
    }

    /**
     * Without a server, 1 is returned and the counter does not advance.
     */
    private static int allocateInstanceId(MinecraftServer server) {
        if (server == null) {
            return 1;
        }

        SoulArenaIndexData data = server.m_129783_().m_8895_().m_164861_(
            SoulArenaIndexData::load,
            SoulArenaIndexData::new,
            SOUL_INDEX_DATA_KEY);
        return data.allocate();
    }

    /**
     * Undoes registration in both the active and the pending maps and clears both players' flags
     * before returning the stripped items.
     */
    private static void rollbackFailedStart(int instanceId, ServerPlayer incarnated, ServerPlayer vessel) {
        ACTIVE_BY_INSTANCE.remove(instanceId);
        ACTIVE_BY_PLAYER.remove(incarnated.m_20148_());
        ACTIVE_BY_PLAYER.remove(vessel.m_20148_());
        PENDING_STARTS_BY_INSTANCE.remove(instanceId);
        PENDING_START_BY_PLAYER.remove(incarnated.m_20148_());
        PENDING_START_BY_PLAYER.remove(vessel.m_20148_());
        IncarnationDataUtil.clearInnateSeveranceState(incarnated);
        IncarnationDataUtil.clearInnateSeveranceState(vessel);
        restoreIncarnatedInventoryIfPresent(incarnated, incarnated != null ? incarnated.m_20148_() : null);
    }

    /**
     * The inventory is serialized before it is cleared, and the same list is also copied into
     * persistent data.
     */
    private static DuelInventorySnapshot snapshotAndStripInventory(ServerPlayer player) {
        ListTag inventory = player.m_150109_().m_36026_(new ListTag());
        DuelInventorySnapshot snapshot = new DuelInventorySnapshot(inventory, player.m_150109_().f_35977_);
        // A copy goes into persistent data, where it outlives a restart until the restore.
        IncarnationDataUtil.tag(player).m_128365_(KEY_INVENTORY_SNAPSHOT, inventory.m_6426_());
        IncarnationDataUtil.tag(player).m_128405_(KEY_INVENTORY_SNAPSHOT_SLOT, snapshot.selectedSlot());
        clearInventoryContents(player);
        return snapshot;
    }

    /**
     * Empties the inventory, selects slot 0 and sends the container contents to the client again.
     */
    private static void clearInventoryContents(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        player.f_36096_.m_38946_();
    }

    private static void restoreSnapshotToInventory(ServerPlayer player, DuelInventorySnapshot snapshot) {
        if (player == null || snapshot == null) {
            return;
        }

        // The serialized list is copied before loading, so the snapshot itself is left unchanged.
        player.m_150109_().m_36035_(snapshot.inventory().m_6426_());
        int selectedSlot = Math.max(0, Math.min(8, snapshot.selectedSlot()));
        player.m_150109_().f_35977_ = selectedSlot;
        // The persistent copy is given back too, so it is never restored a second time.
        IncarnationDataUtil.tag(player).m_128473_(KEY_INVENTORY_SNAPSHOT);
        IncarnationDataUtil.tag(player).m_128473_(KEY_INVENTORY_SNAPSHOT_SLOT);
        player.f_36096_.m_38946_();
    }

    /**
     * The snapshot copy kept in persistent data, or null when there is none.
     */
    private static DuelInventorySnapshot readSavedInventorySnapshot(ServerPlayer player) {
        // A missing slot key reads as 0.
        CompoundTag saved = IncarnationDataUtil.tag(player);
        return saved.m_128425_(KEY_INVENTORY_SNAPSHOT, Tag.TAG_LIST)
            ? new DuelInventorySnapshot(saved.m_128437_(KEY_INVENTORY_SNAPSHOT, Tag.TAG_COMPOUND), saved.m_128451_(KEY_INVENTORY_SNAPSHOT_SLOT))
            : null;
    }

    /**
     * The snapshot is applied now when the player is given, and otherwise parked until the player
     * is back.
     */
    private static void restoreIncarnatedInventoryIfPresent(ServerPlayer incarnated, UUID incarnatedUUID) {
        if (incarnatedUUID == null) {
            return;
        }

        DuelInventorySnapshot snapshot = DUEL_INCARNATED_INVENTORY_SNAPSHOTS.remove(incarnatedUUID);
        if (snapshot == null) {
            return;
        }

        if (incarnated != null) {
            restoreSnapshotToInventory(incarnated, snapshot);
            return;
        }

        PENDING_INCARNATED_INVENTORY_RESTORES.put(incarnatedUUID, snapshot);
    }

    /**
     * The snapshot is applied at once only to a living incarnate; otherwise it waits for the
     * respawn or login restore.
     */
    private static void restoreIncarnatedInventoryNowOrDefer(ActiveDuel duel, ServerPlayer incarnated) {
        if (duel == null) {
            return;
        }

        DuelInventorySnapshot snapshot = DUEL_INCARNATED_INVENTORY_SNAPSHOTS.remove(duel.incarnatedUUID());
        if (snapshot == null) {
            return;
        }

        if (incarnated != null && incarnated.m_6084_() && !incarnated.m_21224_()) {
            restoreSnapshotToInventory(incarnated, snapshot);
            return;
        }

        PENDING_INCARNATED_INVENTORY_RESTORES.put(duel.incarnatedUUID(), snapshot);
    }

    /**
     * With the vessel alive, the incarnate gets its items now or at its own return. With the
     * vessel dead or offline, the restore waits for the vessel.
     */
    private static void deferIncarnatedInventoryRestoreUntilVesselRespawn(ActiveDuel duel,
                                                                          ServerPlayer incarnated,
                                                                          ServerPlayer vessel) {
        if (duel == null) {
            return;
        }

        DuelInventorySnapshot snapshot = DUEL_INCARNATED_INVENTORY_SNAPSHOTS.remove(duel.incarnatedUUID());
        if (snapshot == null) {
            return;
        }

        if (vessel != null && vessel.m_6084_() && !vessel.m_21224_()) {
            if (incarnated != null && incarnated.m_6084_() && !incarnated.m_21224_()) {
                restoreSnapshotToInventory(incarnated, snapshot);
            } else {
                PENDING_INCARNATED_INVENTORY_RESTORES.put(duel.incarnatedUUID(), snapshot);
            }
            return;
        }

        PENDING_VESSEL_RESPAWN_INVENTORY_RESTORES.put(duel.vesselUUID(),
            new PendingVesselRespawnInventoryRestore(duel.incarnatedUUID(), snapshot));
    }

    private static void maybeRestoreIncarnatedInventory(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return;
        }

        DuelInventorySnapshot snapshot = PENDING_INCARNATED_INVENTORY_RESTORES.remove(player.m_20148_());
        if (snapshot != null) {
            restoreSnapshotToInventory(player, snapshot);
        }
    }

    /**
     * When the vessel is alive again, the waiting snapshot goes to the incarnate if alive, or
     * waits for the incarnate's own respawn or login.
     */
    private static void maybeHandleVesselRespawnInventoryRestore(ServerPlayer vessel) {
        if (vessel == null || vessel.m_20194_() == null || !vessel.m_6084_()) {
            return;
        }

        PendingVesselRespawnInventoryRestore pending = PENDING_VESSEL_RESPAWN_INVENTORY_RESTORES.remove(vessel.m_20148_());
        if (pending == null) {
            return;
        }

        ServerPlayer incarnated = vessel.m_20194_().m_6846_().m_11259_(pending.incarnatedUUID());
        if (incarnated != null && incarnated.m_6084_() && !incarnated.m_21224_()) {
            restoreSnapshotToInventory(incarnated, pending.snapshot());
            return;
        }

        PENDING_INCARNATED_INVENTORY_RESTORES.put(pending.incarnatedUUID(), pending.snapshot());
    }

    /**
     * Radius and height are raised to at least 8 and 6. A new player gets a fresh id; a changed
     * size, old layout, other technique or a slot beyond the world border recomputes the center
     * under the same id.
     */
    private static SoulArenaAssignment ensureSoulDomainPrepared(ServerPlayer incarnated,
                                                                 ServerPlayer vessel,
                                                                 CursedTechnique technique,
                                                                 int desiredRadius,
                                                                 int desiredHeight) {
        if (incarnated == null || incarnated.m_20194_() == null) {
            return null;
        }

        ServerLevel soul = incarnated.m_20194_().m_129880_(SOUL_DIMENSION);
        if (soul == null) {
            return null;
        }

        int radius = Math.max(8, desiredRadius);
        int height = Math.max(6, desiredHeight);
        String currentTechniqueId = technique != null ? technique.name() : "NONE";

        SoulArenaAssignment assignment = readSoulArenaAssignment(incarnated);
        if (assignment == null) {
            int instanceId = allocateInstanceId(incarnated.m_20194_());
            BlockPos center = computeInstanceCenter(incarnated.m_20194_(), instanceId, radius);
            assignment = new SoulArenaAssignment(instanceId, center, radius, height, false, SOUL_LAYOUT_VERSION_DUAL, currentTechniqueId);
        } else if (assignment.radius() != radius
            || assignment.height() != height
            || assignment.layoutVersion() < SOUL_LAYOUT_VERSION_DUAL
            || !currentTechniqueId.equals(assignment.techniqueId())
            || !isDualArenaWithinWorldBorder(soul, assignment.center(), radius)) {
            BlockPos remappedCenter = computeInstanceCenter(incarnated.m_20194_(), assignment.instanceId(), radius);
            assignment = new SoulArenaAssignment(
                assignment.instanceId(),
                remappedCenter,
                radius,
                height,
                false,
                SOUL_LAYOUT_VERSION_DUAL,
                currentTechniqueId);
        }

        // generated is set only after both arenas are built. On failure, the saved assignment is
        // left unchanged and the next call tries again, although a newly allocated id stays used.
        if (!assignment.generated()) {
            try {
                BlockPos casualCenter = getCasualArenaCenter(assignment);
                BlockPos duelCenter = getDuelArenaCenter(assignment);
                runWithSoulBlockWrites(() -> {
                    InnateDomainArenaBuilder.build(soul, casualCenter, technique);
                    InnateDomainArenaBuilder.build(soul, duelCenter, technique);
                });
                assignment = new SoulArenaAssignment(
                    assignment.instanceId(),
                    assignment.center(),
                    assignment.radius(),
                    assignment.height(),
                    true,
                    SOUL_LAYOUT_VERSION_DUAL,
                    currentTechniqueId);
            } catch (Throwable throwable) {
                SorceryAgeIncarnation.LOGGER.error(
                    "Failed to build persistent soul arena {} for {}",
                    assignment.instanceId(),
                    incarnated.m_36316_().getName(),
                    throwable);
                return null;
            }
        }

        writeSoulArenaAssignment(incarnated, assignment);
        return assignment;
    }

    /**
     * A missing or non-positive id, or any missing center coordinate, returns null and leads to a
     * fresh assignment.
     */
    private static SoulArenaAssignment readSoulArenaAssignment(ServerPlayer incarnated) {
        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        if (!root.m_128425_(KEY_SOUL_INSTANCE_ID, Tag.TAG_INT)) {
            return null;
        }

        int instanceId = root.m_128451_(KEY_SOUL_INSTANCE_ID);
        if (instanceId <= 0) {
            return null;
        }

        if (!root.m_128425_(KEY_SOUL_CENTER_X, Tag.TAG_INT)
            || !root.m_128425_(KEY_SOUL_CENTER_Y, Tag.TAG_INT)
            || !root.m_128425_(KEY_SOUL_CENTER_Z, Tag.TAG_INT)) {
            return null;
        }

        BlockPos center = new BlockPos(
            root.m_128451_(KEY_SOUL_CENTER_X),
            root.m_128451_(KEY_SOUL_CENTER_Y),
            root.m_128451_(KEY_SOUL_CENTER_Z));

        int radius = Math.max(8, root.m_128451_(KEY_SOUL_RADIUS));
        int height = Math.max(6, root.m_128451_(KEY_SOUL_HEIGHT));
        boolean generated = root.m_128471_(KEY_SOUL_GENERATED);
        int layoutVersion = root.m_128425_(KEY_SOUL_LAYOUT_VERSION, Tag.TAG_INT)
            ? Math.max(1, root.m_128451_(KEY_SOUL_LAYOUT_VERSION))
            : 1;
        // The technique id uses its own key name and defaults to "NONE", the same text stored when
        // no technique applies.
        String techniqueId = root.m_128425_("SoulTechniqueId", Tag.TAG_STRING)
            ? root.m_128461_("SoulTechniqueId")
            : "NONE";
        return new SoulArenaAssignment(instanceId, center, radius, height, generated, layoutVersion, techniqueId);
    }

    private static void writeSoulArenaAssignment(ServerPlayer incarnated, SoulArenaAssignment assignment) {
        CompoundTag root = incarnated.getPersistentData().m_128469_(INCARNATION_ROOT);
        root.m_128405_(KEY_SOUL_INSTANCE_ID, assignment.instanceId());
        root.m_128405_(KEY_SOUL_CENTER_X, assignment.center().m_123341_());
        root.m_128405_(KEY_SOUL_CENTER_Y, assignment.center().m_123342_());
        root.m_128405_(KEY_SOUL_CENTER_Z, assignment.center().m_123343_());
        root.m_128405_(KEY_SOUL_RADIUS, assignment.radius());
        root.m_128405_(KEY_SOUL_HEIGHT, assignment.height());
        root.m_128379_(KEY_SOUL_GENERATED, assignment.generated());
        root.m_128405_(KEY_SOUL_LAYOUT_VERSION, assignment.layoutVersion());
        root.m_128359_("SoulTechniqueId", assignment.techniqueId());
        incarnated.getPersistentData().m_128365_(INCARNATION_ROOT, root);
    }

    /**
     * Drops index entries that point at removed instances. It clears the persistent severance flag
     * only when no live duel remains.
     */
    private static void normalizeStalePlayerState(ServerPlayer player) {
        Integer instanceId = ACTIVE_BY_PLAYER.get(player.m_20148_());
        if (instanceId != null && !ACTIVE_BY_INSTANCE.containsKey(instanceId)) {
            ACTIVE_BY_PLAYER.remove(player.m_20148_());
            instanceId = null;
        }

        Integer pendingId = PENDING_START_BY_PLAYER.get(player.m_20148_());
        if (pendingId != null && !PENDING_STARTS_BY_INSTANCE.containsKey(pendingId)) {
            PENDING_START_BY_PLAYER.remove(player.m_20148_());
        }

        if (instanceId == null && IncarnationDataUtil.isInnateSeveranceActive(player)) {
            IncarnationDataUtil.clearInnateSeveranceState(player);
        }
    }

    /**
     * The slot inside the world border is preferred. The configured grid is used only when the
     * border leaves no room.
     */
    private static BlockPos computeInstanceCenter(MinecraftServer server, int instanceId, int arenaRadius) {
        BlockPos borderAware = computeBorderAwareInstanceCenter(server, instanceId, arenaRadius);
        if (borderAware != null) {
            return borderAware;
        }
        return computeConfiguredInstanceCenter(instanceId, arenaRadius);
    }

    /**
     * With grid width 4, spacing 256, base 10000 and id 6: index 5 gives row 1, column 1, so the
     * center is (10256, 96, 10256).
     */
    private static BlockPos computeConfiguredInstanceCenter(int instanceId, int arenaRadius) {
        int gridWidth = Math.max(1, ConfigHolder.SERVER.innateSeveranceInstanceGridWidth.get());
        int spacing = getInstanceSpacingForDualArenas(arenaRadius);
        int base = Math.max(0, ConfigHolder.SERVER.innateSeveranceInstanceBaseCoordinate.get());

        int index = Math.max(0, instanceId - 1);
        int row = index / gridWidth;
        int col = index % gridWidth;

        int x = base + (col * spacing);
        int z = base + (row * spacing);
        return new BlockPos(x, ARENA_FLOOR_Y, z);
    }

    /**
     * The margin keeps both arenas inside the border. Radius 20 gives offset 56 and margin 84. Ids
     * beyond the slot capacity wrap around with modulo, so they share slots.
     */
    private static BlockPos computeBorderAwareInstanceCenter(MinecraftServer server, int instanceId, int arenaRadius) {
        if (server == null) {
            return null;
        }

        ServerLevel soul = server.m_129880_(SOUL_DIMENSION);
        if (soul == null) {
            return null;
        }

        WorldBorder border = soul.m_6857_();
        int margin = Math.max(16, getDuelArenaOffset(arenaRadius) + arenaRadius + 8);
        int minX = (int) Math.ceil(border.m_61955_() + margin);
        int maxX = (int) Math.floor(border.m_61957_() - margin);
        int minZ = (int) Math.ceil(border.m_61956_() + margin);
        int maxZ = (int) Math.floor(border.m_61958_() - margin);

        if (minX > maxX || minZ > maxZ) {
            return null;
        }

        int spacing = getInstanceSpacingForDualArenas(arenaRadius);
        int slotsX = Math.max(1, ((maxX - minX) / spacing) + 1);
        int slotsZ = Math.max(1, ((maxZ - minZ) / spacing) + 1);
        int capacity = Math.max(1, slotsX * slotsZ);

        int index = Math.max(0, instanceId - 1);
        if (index >= capacity) {
            index = index % capacity;
        }

        int row = index / slotsX;
        int col = index % slotsX;

        int x = clamp(minX + (col * spacing), minX, maxX);
        int z = clamp(minZ + (row * spacing), minZ, maxZ);
        return new BlockPos(x, ARENA_FLOOR_Y, z);
    }

    /**
     * The configured seconds become ticks, with a floor of 100 ticks (5 s).
     */
    private static long getConfiguredTimeoutTicks() {
        return Math.max(100L, ConfigHolder.SERVER.innateSeveranceTimeoutSeconds.get() * 20L);
    }

    /**
     * Configured seconds become ticks; negative values become 0.
     */
    private static long getConfiguredCooldownTicks() {
        return Math.max(0L, ConfigHolder.SERVER.innateSeveranceCooldownSeconds.get() * 20L);
    }

    /**
     * Adds a 2-block margin on each side of the arena square.
     */
    private static boolean isArenaWithinWorldBorder(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null) {
            return false;
        }

        WorldBorder border = level.m_6857_();
        double minX = center.m_123341_() - radius - 2;
        double maxX = center.m_123341_() + radius + 2;
        double minZ = center.m_123343_() - radius - 2;
        double maxZ = center.m_123343_() + radius + 2;
        return minX >= border.m_61955_()
            && maxX <= border.m_61957_()
            && minZ >= border.m_61956_()
            && maxZ <= border.m_61958_();
    }

    /**
     * Tests the casual arena and then the duel arena beside it on +X.
     */
    private static boolean isDualArenaWithinWorldBorder(ServerLevel level, BlockPos casualCenter, int radius) {
        if (level == null || casualCenter == null) {
            return false;
        }

        if (!isArenaWithinWorldBorder(level, casualCenter, radius)) {
            return false;
        }

        BlockPos duelCenter = casualCenter.m_7918_(getDuelArenaOffset(radius), 0, 0);
        return isArenaWithinWorldBorder(level, duelCenter, radius);
    }

    /**
     * Radius 8 gives max(32, 32) = 32; radius 20 gives 56.
     */
    private static int getDuelArenaOffset(int radius) {
        return Math.max(32, (radius * 2) + 16);
    }

    /**
     * At least 256. Radius 20 needs 56 + 40 + 16 = 112, so 256 applies; radius 80 needs 176 + 160
     * + 16 = 352.
     */
    private static int getInstanceSpacingForDualArenas(int arenaRadius) {
        int configuredSpacing = Math.max(256, ConfigHolder.SERVER.innateSeveranceInstanceSpacing.get());
        int minimumSpacing = getDuelArenaOffset(arenaRadius) + (arenaRadius * 2) + 16;
        return Math.max(configuredSpacing, minimumSpacing);
    }

    private static BlockPos getCasualArenaCenter(SoulArenaAssignment assignment) {
        return assignment.center();
    }

    private static BlockPos getDuelArenaCenter(SoulArenaAssignment assignment) {
        return assignment.center().m_7918_(getDuelArenaOffset(assignment.radius()), 0, 0);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True when a vessel is online, or when offline possession stands in for an absent vessel.
     */
    private static boolean hasLinkedVesselState(ServerPlayer incarnated, UUID vesselUUID, ServerPlayer vessel) {
        if (incarnated == null || vesselUUID == null) {
            return false;
        }

        if (vessel != null) {
            return true;
        }

        return IncarnationDataUtil.isOfflinePossessing(incarnated);
    }

    /**
     * Tries the preferred spot first. It then checks rings 1 to searchRadius, only their outer
     * cells, each from 2 below to 4 above, and falls back to the preferred spot if none is safe.
     */
    private static BlockPos findSafeSoulSpawn(ServerLevel level, BlockPos preferredFeet, int arenaRadius) {
        if (isSafeSpawn(level, preferredFeet)) {
            return preferredFeet;
        }

        // searchRadius is the arena radius minus 2, kept within 2..10: radius 8 gives 6.
        int searchRadius = Math.max(2, Math.min(10, Math.max(2, arenaRadius - 2)));
        int baseY = preferredFeet.m_123342_();

        for (int radius = 1; radius <= searchRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }

                    for (int dy = -2; dy <= 4; dy++) {
                        BlockPos candidate = preferredFeet.m_7918_(dx, dy, dz);
                        if (Math.abs(candidate.m_123342_() - baseY) > 8) {
                            continue;
                        }

                        if (isSafeSpawn(level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return preferredFeet;
    }

    /**
     * Needs three passable blocks, from the feet up, above a floor block that has collision.
     */
    private static boolean isSafeSpawn(ServerLevel level, BlockPos feet) {
        if (level == null || feet == null) {
            return false;
        }

        BlockPos head = feet.m_7494_();
        BlockPos aboveHead = head.m_7494_();
        BlockPos floor = feet.m_7495_();

        return hasNoCollision(level, feet)
            && hasNoCollision(level, head)
            && hasNoCollision(level, aboveHead)
            && !hasNoCollision(level, floor);
    }

    private static boolean hasNoCollision(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * Places the fallback floor only if the floor is passable. It then sets air at the feet and
     * the two blocks above, so findSafeSoulSpawn's fallback is also usable.
     */
    private static void ensureSafeSpawnColumn(ServerLevel level, BlockPos feet) {
        if (level == null || feet == null) {
            return;
        }

        BlockPos floor = feet.m_7495_();
        if (hasNoCollision(level, floor)) {
            level.m_7731_(floor, SAFE_SOUL_FLOOR_BLOCK.m_49966_(), 50);
        }

        level.m_7731_(feet, Blocks.f_50016_.m_49966_(), 50);
        level.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 50);
        level.m_7731_(feet.m_6630_(2), Blocks.f_50016_.m_49966_(), 50);
    }

    /**
     * Whole seconds, rounded down and never negative.
     */
    private static long formatSeconds(long ticks) {
        return Math.max(0L, ticks / 20L);
    }

    private record FragmentProgress(int consumed, int required) {
    }
}
