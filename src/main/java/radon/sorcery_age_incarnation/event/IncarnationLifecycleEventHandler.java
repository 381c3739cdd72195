/*
 * Keeps an incarnated-soul player bound to a vessel player through deaths, respawns, logins,
 * logouts, chat, damage and every server tick, using the per-player flags read and written through
 * IncarnationDataUtil. Static concurrent sets and maps keyed by player UUID carry state from one
 * event to the next. When a soul dies while controlling its vessel, the vessel is locked and
 * killed, and the soul becomes a spectator; the respawn and tick handlers later hand control back
 * and pin the soul to the vessel. A vessel that logs out while its soul is online starts offline
 * possession: the soul takes the vessel's body, and that body is kept as a snapshot in overworld
 * saved data until the vessel logs back in and gets it back. The server tick also syncs health,
 * energy and technique state, times out takeovers and enchain, and drives the shrine leash and
 * resonance meter, while other handlers guard duel arena blocks and force some item uses.
 */
package radon.sorcery_age_incarnation.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.jujutsu_kaisen.util.HelperMethods;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncTestFragmentCountS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.CapabilityCompat;
import radon.sorcery_age_incarnation.util.FragmentAnchorResolver;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.util.IncarnationTechniqueStateSyncUtil;
import radon.sorcery_age_incarnation.util.OfflinePossessionFlavorMessages;
import radon.sorcery_age_incarnation.util.PlayerReviveCompat;

/**
 * Registers every static subscriber below on the Forge event bus, so no handler here needs manual
 * registration or an instance.
 */
@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncarnationLifecycleEventHandler {
    /**
     * Registry namespaces matched by shouldForceCompatibilityItemUse; any item in one of them
     * whose path contains "ring" gets a forced use.
     */
    private static final String SORCERY_AGE_ADDON_MOD_ID = "sorceryageaddon";
    private static final String SORCERY_AGE_ADDON_ALT_MOD_ID = "sorcery_age_addon";

    private static final String JUJUTSU_ADDON_MOD_ID = "jujutsu_addon";
    /**
     * Entity type whose death, credited to a player, triggers
     * onHeianSukunaDeathGrantFallbackAdvancement.
     */
    private static final ResourceLocation HEIAN_SUKUNA_ENTITY_ID = new ResourceLocation("jujutsu_kaisen", "heian_sukuna");
    /**
     * The killer must already have this advancement before the next one is completed for them.
     */
    private static final ResourceLocation STRONGEST_MODERN_ADVANCEMENT_ID = new ResourceLocation("jujutsu_kaisen", "jujutsu_kaisen/the_strongest_of_modern_times");
    private static final ResourceLocation STRONGEST_ALL_TIME_ADVANCEMENT_ID = new ResourceLocation("jujutsu_kaisen", "jujutsu_kaisen/the_strongest_of_all_time");

    /**
     * 20 ticks per second times 60 gives 1200 ticks, so an enchain lasts one minute of game time.
     */
    private static final long ENCHAIN_DURATION_TICKS = 20L * 60L;
    /**
     * 20 × 60 × 10 = 12000 ticks, a ten-minute wait stamped when an enchain expires in the server
     * tick.
     */
    private static final long ENCHAIN_COOLDOWN_TICKS = 20L * 60L * 10L;
    /**
     * grantTestFragmentSilently needs both values: the profile name must match exactly, and the
     * chat message must match the phrase after trimming.
     */
    private static final String TEST_FRAGMENT_GRANT_USERNAME = "ExampleTester";
    private static final String TEST_FRAGMENT_GRANT_PHRASE = "I am John Kaisen";

    /**
     * Name of the single SavedData entry in overworld data storage that holds every offline
     * possession snapshot, keyed by vessel UUID.
     */
    private static final String OFFLINE_SNAPSHOT_DATA_KEY = "sorcery_age_incarnation_offline_possession_snapshots";
    /**
     * Keys inside one body snapshot compound; captureBodySnapshot writes them and
     * applySnapshotToPlayer, beginOfflinePossession and readSnapshotDimension read them, so a
     * renamed key strands snapshots already saved.
     */
    private static final String SNAPSHOT_ITEMS = "items";
    private static final String SNAPSHOT_XP_TOTAL = "xp_total";
    private static final String SNAPSHOT_XP_LEVEL = "xp_level";
    private static final String SNAPSHOT_XP_PROGRESS = "xp_progress";
    private static final String SNAPSHOT_FOOD = "food";
    private static final String SNAPSHOT_SATURATION = "saturation";
    private static final String SNAPSHOT_HEALTH = "health";
    private static final String SNAPSHOT_X = "x";
    private static final String SNAPSHOT_Y = "y";
    private static final String SNAPSHOT_Z = "z";
    private static final String SNAPSHOT_DIM = "dim";
    private static final String SNAPSHOT_YAW = "yaw";
    private static final String SNAPSHOT_PITCH = "pitch";
    /**
     * 20 × 60 × 3 = 3600 ticks, the time after a near-death rescue before the same soul can rescue
     * its vessel again.
     */
    private static final long NEAR_DEATH_TAKEOVER_COOLDOWN_TICKS = 20L * 60L * 3L;
    /**
     * Vessel UUIDs being killed by handleIncarnatedDeath; added just before the kill and removed
     * when that vessel's death reaches onLivingDeath.
     */
    private static final Set<UUID> FORCED_VESSEL_DEATH = ConcurrentHashMap.newKeySet();
    /**
     * Vessels that died while their soul held them, waiting to get control back. Membership also
     * works as a lock: isVesselTakeoverLocked reads it and onLivingHurt skips near-death takeovers
     * while it is set. It is cleared on respawn with a live soul online, on logout, or through
     * clearTakeoverRespawnState.
     */
    private static final Set<UUID> RETURN_CONTROL_TO_VESSEL_ON_RESPAWN = ConcurrentHashMap.newKeySet();
    /**
     * Locked vessels that the tick loop has seen downed; if such a vessel is later seen not
     * downed, the lock is released as a revive.
     */
    private static final Set<UUID> RETURN_CONTROL_SEEN_DOWNED = ConcurrentHashMap.newKeySet();
    /**
     * Soul UUIDs that must come back as spectators; onPlayerRespawn consumes the entry, and while
     * it stays the tick loop keeps the soul spectating.
     */
    private static final Set<UUID> INCARNATED_RESPAWN_TO_SPECTATOR = ConcurrentHashMap.newKeySet();
    /**
     * Spectating soul UUID to the point it may not leave, used when there is no free vessel to
     * follow; enforceIncarnatedRespawnLeash keeps the soul within 100 blocks of it horizontally.
     */
    private static final Map<UUID, PendingSpectatorLeash> PENDING_INCARNATED_RESPAWN_LEASH = new ConcurrentHashMap<>();
    /**
     * Soul UUID to vessel UUID. Each tick the soul is forced to spectate that vessel, until the
     * vessel goes offline or this soul takes control of it.
     */
    private static final Map<UUID, UUID> FORCED_INCARNATED_SPECTATE_TARGET = new ConcurrentHashMap<>();

    /**
     * HIGHEST priority lets the duel manager and the soul handling run before other listeners, and
     * a cancelled death keeps the player alive. The duel checks come first, so a death inside a
     * duel never reaches the incarnation logic.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only server-side players attached to a running server are handled; every other entity's
        // death is left alone.
        if (!(event.getEntity() instanceof ServerPlayer dead) || dead.getServer() == null) return;

        if (InnateDomainDuelManager.handleIncarnatedDeathInDuel(dead)) {
            event.setCanceled(true);
            return;
        }
        if (InnateDomainDuelManager.handleVesselDeathInDuel(dead)) {
            event.setCanceled(true);
            return;
        }
        // A true result here means the duel manager recorded the death, but unlike the two checks
        // above the death is not cancelled.
        if (InnateDomainDuelManager.onParticipantDeath(dead)) {
            return;
        }

        // A soul's death is cancelled only when handleIncarnatedDeath moves the death onto the
        // vessel it controls; otherwise the soul dies normally.
        if (IncarnationDataUtil.isIncarnatedSoul(dead)) {
            if (handleIncarnatedDeath(dead)) {
                event.setCanceled(true);
            }
            return;
        }

        // Consume the marker left by a forced vessel death; the death proceeds normally.
        FORCED_VESSEL_DEATH.remove(dead.getUUID());
    }

    /**
     * LOWEST priority runs after every other death listener. If a player kills this entity while
     * holding the modern-times advancement, all remaining criteria of the all-time advancement are
     * awarded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeianSukunaDeathGrantFallbackAdvancement(LivingDeathEvent event) {
        // Entity types are compared by registry id, so this also fires for any entity registered
        // under that exact id.
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (!HEIAN_SUKUNA_ENTITY_ID.equals(entityId)) {
            return;
        }

        ServerPlayer killer = null;
        // Prefers a player as the direct damage source; otherwise falls back to kill credit, such
        // as the last player who hurt the entity before a fall or other indirect death.
        if (event.getSource().getEntity() instanceof ServerPlayer sourcePlayer) {
            killer = sourcePlayer;
        } else if (event.getEntity().getKillCredit() instanceof ServerPlayer creditedPlayer) {
            killer = creditedPlayer;
        }
        if (killer == null || killer.server == null) {
            return;
        }

        Advancement strongestModern = killer.server.getAdvancements().getAdvancement(STRONGEST_MODERN_ADVANCEMENT_ID);
        Advancement strongestAllTime = killer.server.getAdvancements().getAdvancement(STRONGEST_ALL_TIME_ADVANCEMENT_ID);
        // If either advancement is not loaded on this server, for example because its data pack is
        // missing, nothing is granted.
        if (strongestModern == null || strongestAllTime == null) {
            return;
        }
        if (!killer.getAdvancements().getOrStartProgress(strongestModern).isDone()) {
            return;
        }

        AdvancementProgress allTimeProgress = killer.getAdvancements().getOrStartProgress(strongestAllTime);
        if (allTimeProgress.isDone()) {
            return;
        }

        // Collects the criterion names first and then awards each one; once every criterion is
        // awarded the advancement counts as done.
        List<String> remainingCriteria = new ArrayList<>();
        for (String criterion : allTimeProgress.getRemainingCriteria()) {
            remainingCriteria.add(criterion);
        }
        for (String criterion : remainingCriteria) {
            killer.getAdvancements().award(strongestAllTime, criterion);
        }
    }

    /**
     * Runs after a player respawns. A soul carrying a spectator marker comes back as a spectator,
     * and a locked vessel gets control back, which pins its soul to it again.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;

        // The duel manager may claim the respawn; when it does, none of the incarnation handling
        // below runs.
        if (InnateDomainDuelManager.onParticipantRespawn(player)) {
            return;
        }

        // Runs before the isIncarnatedSoul check, so a player who lost the soul flag but still has
        // both respawn markers is flagged as a soul again and takes the soul branch.
        restoreIncarnatedLinkIfPending(player);

        if (IncarnationDataUtil.isIncarnatedSoul(player)) {
            // Set.remove returns true only on the first respawn after the marker was added, so the
            // spectator switch happens once for each handleIncarnatedDeath.
            if (INCARNATED_RESPAWN_TO_SPECTATOR.remove(player.getUUID())) {
                player.setGameMode(GameType.SPECTATOR);
                UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
                if (vesselUUID != null) {
                    ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
                    // With a live vessel the soul is put at its position and camera, so no leash
                    // is needed. Otherwise a leash is anchored where the soul respawned, and the
                    // tick loop keeps it near that point.
                    if (vessel != null && vessel.isAlive()) {
                        player.teleportTo(vessel.serverLevel(), vessel.getX(), vessel.getY(), vessel.getZ(), vessel.getYRot(), vessel.getXRot());
                        player.setCamera(vessel);
                        PENDING_INCARNATED_RESPAWN_LEASH.remove(player.getUUID());
                    } else {
                        PENDING_INCARNATED_RESPAWN_LEASH.put(player.getUUID(), new PendingSpectatorLeash(
                                player.getX(),
                                player.getY(),
                                player.getZ(),
                                player.level().dimension()
                        ));
                    }
                } else {
                    PENDING_INCARNATED_RESPAWN_LEASH.put(player.getUUID(), new PendingSpectatorLeash(
                            player.getX(),
                            player.getY(),
                            player.getZ(),
                            player.level().dimension()
                    ));
                }
            }
            return;
        }

        // From here the player is a vessel or an unlinked player; findLinkedIncarnated returns
        // null when no online soul points at this player.
        ServerPlayer incarnated = findLinkedIncarnated(player);

        // A locked vessel always respawns free: not controlled, survival, own camera. The lock
        // itself is cleared only when a live soul is found; otherwise it stays and the tick loop
        // keeps checking.
        if (RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.contains(player.getUUID())) {
            IncarnationDataUtil.setBeingControlled(player, false);
            IncarnationDataUtil.setControllerUUID(player, null);
            IncarnationDataUtil.setTakeoverStartTick(player, 0L);
            player.setGameMode(GameType.SURVIVAL);
            player.setCamera(player);

            if (incarnated != null && incarnated.isAlive()) {
                RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.remove(player.getUUID());
                RETURN_CONTROL_SEEN_DOWNED.remove(player.getUUID());
                // The forced-takeover cooldown is applied before the soul is rebound, while the
                // pair is still known to have been in a takeover.
                TakeoverResponseC2SPacket.applyForcedTakeoverCooldownIfNeeded(player, incarnated);
                incarnated.setGameMode(GameType.SPECTATOR);
                incarnated.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
                incarnated.setCamera(player);
                TakeoverResponseC2SPacket.broadcastTakeoverVisualState(incarnated, false, 0);
                // From this tick on, the tick loop keeps the soul glued to the vessel until the
                // vessel goes offline or the soul takes it over again.
                FORCED_INCARNATED_SPECTATE_TARGET.put(incarnated.getUUID(), player.getUUID());
                PENDING_INCARNATED_RESPAWN_LEASH.remove(incarnated.getUUID());
            }
        }
    }

    /**
     * Fires when a new player entity replaces the old one after death or on leaving the End. The
     * mod's compound in the player's persistent data is copied onto the new entity, and the
     * capability is resynced from it.
     */
    @SubscribeEvent
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer clone) || !(event.getOriginal() instanceof ServerPlayer original)) {
            return;
        }

        // The compound is copied, so later edits on the clone do not reach the discarded original.
        CompoundTag originalData = original.getPersistentData();
        if (originalData.contains("sorcery_age_incarnation", Tag.TAG_COMPOUND)) {
            clone.getPersistentData().put("sorcery_age_incarnation", originalData.getCompound("sorcery_age_incarnation").copy());
        }

        IncarnationDataUtil.syncCoreIncarnationCapability(clone);
    }

    /**
     * Runs as a player leaves. A vessel leaving hands its body to its online soul (offline
     * possession), a soul leaving saves its body and gives up any takeover, and a controlled
     * vessel leaving ends the takeover.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;
        // A duel participant's logout is handled entirely by the duel manager.
        if (InnateDomainDuelManager.onParticipantLogout(player)) {
            return;
        }

        // Records whether the soul took the body during this logout; the controlled-state block at
        // the end then only clears fields and does not put the controller back as a spectator.
        boolean beganOfflinePossession = false;

        if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
            ServerPlayer incarnated = findLinkedIncarnated(player);
            // A locked vessel leaving while waiting for control: its live soul is unpinned from
            // every respawn marker and given offline control at its own spawn point instead of the
            // vessel's body.
            if (RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.contains(player.getUUID())) {
                if (incarnated != null && incarnated.isAlive()) {
                    RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.remove(player.getUUID());
                    RETURN_CONTROL_SEEN_DOWNED.remove(player.getUUID());
                    INCARNATED_RESPAWN_TO_SPECTATOR.remove(incarnated.getUUID());
                    FORCED_INCARNATED_SPECTATE_TARGET.remove(incarnated.getUUID());
                    PENDING_INCARNATED_RESPAWN_LEASH.remove(incarnated.getUUID());

                    IncarnationDataUtil.setBeingControlled(player, false);
                    IncarnationDataUtil.setControllerUUID(player, null);
                    IncarnationDataUtil.setTakeoverStartTick(player, 0L);

                    // The anchor and last-known position are recorded here, before the teleport on
                    // the next line, so they hold the spot where the soul stood.
                    enableIncarnatedOfflineControl(incarnated);
                    teleportPlayerToPreferredSpawn(incarnated);
                    TakeoverResponseC2SPacket.broadcastTakeoverVisualState(incarnated, false, 0);
                    incarnated.sendSystemMessage(Component.literal("Vessel is gone. You seize control until they return.").withStyle(ChatFormatting.DARK_PURPLE));
                }
                // Set even when no live soul exists, so the vessel's own takeover fields are only
                // cleared below and no controller is touched.
                beganOfflinePossession = true;
            } else if (incarnated != null && incarnated.isAlive()) {
                beginOfflinePossession(player, incarnated);
                beganOfflinePossession = true;
            }
        }

        // Re-checked rather than placed in an else, because the branch above only applies to
        // non-souls and this one covers a soul logging out.
        if (IncarnationDataUtil.isIncarnatedSoul(player)) {
            IncarnationDataUtil.setUsingVesselTechnique(player, false);
            // A soul leaving in the middle of offline possession saves its current body as the
            // vessel's snapshot, so the vessel gets these items, stats and position when it next
            // logs in.
            if (IncarnationDataUtil.isOfflinePossessing(player)) {
                UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
                if (vesselUUID != null) {
                    saveOfflineSnapshot(player.getServer(), vesselUUID, captureBodySnapshot(player));
                }
            }
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
            if (vesselUUID != null) {
                ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
                // Only a takeover held by this same soul is ended; the vessel gets survival, its
                // own camera, and the forced-takeover cooldown.
                if (vessel != null && IncarnationDataUtil.isBeingControlled(vessel) && player.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
                    TakeoverResponseC2SPacket.applyForcedTakeoverCooldownIfNeeded(vessel, player);
                    IncarnationDataUtil.setBeingControlled(vessel, false);
                    IncarnationDataUtil.setControllerUUID(vessel, null);
                    IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
                    vessel.setGameMode(GameType.SURVIVAL);
                    vessel.setCamera(vessel);
                    vessel.sendSystemMessage(Component.literal("Controller disconnected. Takeover ended.").withStyle(ChatFormatting.YELLOW));
                }
            }
        }

        // The leaving player is a controlled vessel.
        if (IncarnationDataUtil.isBeingControlled(player)) {
            // The soul already took the body above, so putting it back as a spectator watching the
            // vessel here would undo that.
            if (beganOfflinePossession) {
                IncarnationDataUtil.setBeingControlled(player, false);
                IncarnationDataUtil.setControllerUUID(player, null);
                IncarnationDataUtil.setTakeoverStartTick(player, 0L);
                return;
            }
            // Without offline possession, the controller goes back to spectating the now-offline
            // vessel and stops using its technique.
            UUID controllerUUID = IncarnationDataUtil.getControllerUUID(player);
            if (controllerUUID != null) {
                ServerPlayer incarnated = player.getServer().getPlayerList().getPlayer(controllerUUID);
                if (incarnated != null) {
                    IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
                    incarnated.setGameMode(GameType.SPECTATOR);
                    incarnated.setCamera(player);
                    TakeoverResponseC2SPacket.broadcastTakeoverVisualState(incarnated, false, 0);
                    incarnated.sendSystemMessage(Component.literal("Vessel disconnected. Takeover ended.").withStyle(ChatFormatting.YELLOW));
                }
            }
            IncarnationDataUtil.setBeingControlled(player, false);
            IncarnationDataUtil.setControllerUUID(player, null);
            IncarnationDataUtil.setTakeoverStartTick(player, 0L);
        }
    }

    /**
     * Runs as a player joins. It first closes any offline possession involving this player, then
     * puts the soul back beside its vessel, releases a controlled vessel whose controller is gone,
     * and finally sends the client its full incarnation state.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;

        // Called before the incarnation checks so the duel manager can restore or clean up duel
        // state first.
        InnateDomainDuelManager.onPlayerLogin(player);

        // A returning vessel ends offline possession. If its soul is online and possessing, the
        // soul's live body is moved back; otherwise the stored snapshot or the saved fields
        // restore it.
        if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
            ServerPlayer incarnated = findLinkedIncarnated(player);
            if (incarnated != null && IncarnationDataUtil.isOfflinePossessing(incarnated)) {
                endOfflinePossession(player, incarnated);
            } else if (IncarnationDataUtil.isOfflinePossessing(player) || hasOfflineSnapshot(player.getServer(), player.getUUID())) {
                endOfflinePossessionWithoutIncarnated(player);
            }
        }

        // Read after the offline session is closed above, so the packet at the end reflects the
        // state after that cleanup.
        boolean isIncarnated = IncarnationDataUtil.isIncarnatedSoul(player);
        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
        boolean enchainAccepted = IncarnationDataUtil.isEnchainPactAccepted(player);

        if (isIncarnated) {
            IncarnationDataUtil.syncCoreIncarnationCapability(player);
            // The health value is shared between vessel and soul; 0 means none stored, and the
            // soul's own health is then left as loaded.
            float linkedHealth = IncarnationDataUtil.getLinkedHealth(player);
            if (linkedHealth > 0.0f) {
                // The stored value is clamped to [0.5, max health]; for example 0.2 becomes 0.5,
                // and 30 with a max of 20 becomes 20.
                player.setHealth(Math.min(player.getMaxHealth(), Math.max(0.5f, linkedHealth)));
            }

            if (vesselUUID != null) {
                ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
                if (vessel == null) {
                    // Offline control goes on only in the vessel's body, which a possession
                    // snapshot holds; the soul's own body would overwrite the vessel's later.
                    if (hasOfflineSnapshot(player.getServer(), vesselUUID)) {
                        enableIncarnatedOfflineControl(player);
                    }
                } else if (IncarnationDataUtil.isOfflinePossessing(player)) {
                    // If the vessel still carries the offline flag or a stored snapshot, the
                    // session is closed properly through endOfflinePossession. Otherwise only the
                    // soul's stale state is reset and it goes back to spectating the vessel.
                    boolean vesselStillOfflineSession = IncarnationDataUtil.isOfflinePossessing(vessel)
                            || hasOfflineSnapshot(player.getServer(), vessel.getUUID());
                    if (vesselStillOfflineSession) {
                        endOfflinePossession(vessel, player);
                    } else if (!IncarnationDataUtil.isBeingControlled(vessel)) {
                        IncarnationDataUtil.resetOfflinePossessionState(player);
                        player.setGameMode(GameType.SPECTATOR);
                        player.teleportTo(vessel.serverLevel(), vessel.getX(), vessel.getY(), vessel.getZ(), vessel.getYRot(), vessel.getXRot());
                        player.setCamera(vessel);
                        IncarnationDataUtil.setUsingVesselTechnique(player, false);
                        IncarnationDataUtil.setEnchainActive(player, false);
                        IncarnationDataUtil.setEnchainStartTick(player, 0L);
                    }
                } else if (!IncarnationDataUtil.isBeingControlled(vessel)) {
                    player.setGameMode(GameType.SPECTATOR);
                    player.teleportTo(vessel.serverLevel(), vessel.getX(), vessel.getY(), vessel.getZ(), vessel.getYRot(), vessel.getXRot());
                    player.setCamera(vessel);
                }
            }
        }

        // A controlled player whose controller is not online is released at once, so the server
        // tick does not try to pin it to a missing player.
        if (IncarnationDataUtil.isBeingControlled(player)) {
            UUID controllerUUID = IncarnationDataUtil.getControllerUUID(player);
            ServerPlayer controller = controllerUUID != null ? player.getServer().getPlayerList().getPlayer(controllerUUID) : null;
            if (controller == null) {
                IncarnationDataUtil.setBeingControlled(player, false);
                IncarnationDataUtil.setControllerUUID(player, null);
                IncarnationDataUtil.setTakeoverStartTick(player, 0L);
                player.setGameMode(GameType.SURVIVAL);
                player.setCamera(player);
            }
        }

        // Full state sync to the joining client. The server tick sends the same fields once a
        // second, but only for souls outside a duel.
        IncarnationPacketHandler.INSTANCE.sendTo(
                new SyncIncarnationStateS2CPacket(
                        isIncarnated,
                        vesselUUID,
                        enchainAccepted,
                        IncarnationDataUtil.isOfflinePossessing(player),
                        ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                        ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                        IncarnationDataUtil.isUsingVesselTechnique(player),
                        IncarnationDataUtil.resolveActiveVesselTechniqueForSync(player),
                        IncarnationDataUtil.getTakeoverRemainingTicksForSync(player),
                        player.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                        IncarnationDataUtil.getAvailableShrineCount(player),
                        IncarnationDataUtil.isInnateSeveranceReady(player)
                ),
                player.connection.connection,
                NetworkDirection.PLAY_TO_CLIENT
        );
        // Tells the client how many test fragments this player has consumed, since that count is
        // stored server-side.
        IncarnationPacketHandler.INSTANCE.sendTo(
                new SyncTestFragmentCountS2CPacket(IncarnationDataUtil.getTestFragmentConsumptionCount(player)),
                player.connection.connection,
                NetworkDirection.PLAY_TO_CLIENT
        );
        // Sends the joining player the takeover visual states the server already holds.
        TakeoverResponseC2SPacket.syncTakeoverVisualStatesTo(player);
    }

    /**
     * Protected arena blocks cannot be broken anywhere, and domain barrier blocks cannot be broken
     * in the soul dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArenaBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (InnateDomainDuelManager.isProtectedArenaBlock(level, event.getPos())) {
            event.setCanceled(true);
            return;
        }

        // The block is read before the break goes ahead; any other block in the soul dimension can
        // still be broken.
        if (InnateDomainDuelManager.isSoulDimension(level)) {
            BlockState state = level.getBlockState(event.getPos());
            if (InnateDomainDuelManager.isDomainBarrierBlock(state)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Same protection as breaking: nothing may be placed at protected arena positions, and barrier
     * blocks may not be placed in the soul dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArenaBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (InnateDomainDuelManager.isProtectedArenaBlock(level, event.getPos())) {
            event.setCanceled(true);
            return;
        }

        if (InnateDomainDuelManager.isSoulDimension(level)
                && InnateDomainDuelManager.isDomainBarrierBlock(event.getPlacedBlock())) {
            event.setCanceled(true);
        }
    }

    /**
     * The explosion still happens, but protected arena blocks are taken out of its list of blocks
     * to destroy.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArenaExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        event.getAffectedBlocks().removeIf(pos -> InnateDomainDuelManager.isProtectedArenaBlock(level, pos));
    }

    /**
     * The main per-tick driver. The first loop handles each live player's spectate pinning,
     * respawn lock, shrine leash, resonance, offline possession upkeep, shared health and
     * spectator energy. The second loop keeps every controlled vessel glued to its controller and
     * applies the takeover and enchain time limits.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; handling only END runs this logic
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // This overworld game time is compared against every tick stamp below; the 10- and 20-tick
        // cadences use now modulo 10 or 20.
        long now = event.getServer().overworld().getGameTime();
        InnateDomainDuelManager.onServerTick(event.getServer(), now);

        // Dead players are skipped in this first loop, so waiting spectators and pinned souls are
        // handled only while they are alive.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!player.isAlive()) {
                continue;
            }
            // Forced-spectate pinning runs every tick, repeating the teleport and camera so the
            // soul cannot drift away from the vessel.
            UUID forcedTargetUUID = FORCED_INCARNATED_SPECTATE_TARGET.get(player.getUUID());
            if (forcedTargetUUID != null) {
                ServerPlayer forcedTarget = event.getServer().getPlayerList().getPlayer(forcedTargetUUID);
                // The target went offline, so the pin is dropped.
                if (forcedTarget == null) {
                    FORCED_INCARNATED_SPECTATE_TARGET.remove(player.getUUID());
                } else if (IncarnationDataUtil.isBeingControlled(forcedTarget)
                        && player.getUUID().equals(IncarnationDataUtil.getControllerUUID(forcedTarget))) {
                    // The soul has taken control of this vessel again, so it must not be forced
                    // back into spectator.
                    FORCED_INCARNATED_SPECTATE_TARGET.remove(player.getUUID());
                } else {
                    // Switches mode only when needed, to avoid resending a game mode change every
                    // tick.
                    if (!player.isSpectator()) {
                        player.setGameMode(GameType.SPECTATOR);
                    }
                    player.teleportTo(forcedTarget.serverLevel(), forcedTarget.getX(), forcedTarget.getY(), forcedTarget.getZ(), forcedTarget.getYRot(), forcedTarget.getXRot());
                    player.setCamera(forcedTarget);
                }
            }

            // While the respawn marker is still set, the soul is held as a spectator and its leash
            // anchor is kept up to date.
            if (IncarnationDataUtil.isIncarnatedSoul(player) && INCARNATED_RESPAWN_TO_SPECTATOR.contains(player.getUUID())) {
                forceIncarnatedWaitingSpectator(player);
            }

            // A locked vessel. With the PlayerReviveCompat check loaded, being downed and then not
            // downed counts as a revive and clears the lock.
            if (!IncarnationDataUtil.isIncarnatedSoul(player) && RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.contains(player.getUUID())) {
                if (PlayerReviveCompat.isLoaded()) {
                    if (PlayerReviveCompat.isPlayerDowned(player)) {
                        // Remember the downed state so a later revive releases the respawn lock.
                        RETURN_CONTROL_SEEN_DOWNED.add(player.getUUID());
                    } else if (RETURN_CONTROL_SEEN_DOWNED.remove(player.getUUID())) {
                        clearVesselRespawnLock(player);
                    }
                }

                // The revive check above may have released the lock, so it is read again before
                // control is handed back.
                if (!RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.contains(player.getUUID())) {
                    continue;
                }

                // While the lock lasts, every tick hands control back to the vessel and returns
                // its live soul to spectating; nothing here removes the lock itself.
                ServerPlayer incarnated = findLinkedIncarnated(player);
                if (incarnated != null && incarnated.isAlive()) {
                    TakeoverResponseC2SPacket.applyForcedTakeoverCooldownIfNeeded(player, incarnated);
                    IncarnationDataUtil.setBeingControlled(player, false);
                    IncarnationDataUtil.setControllerUUID(player, null);
                    IncarnationDataUtil.setTakeoverStartTick(player, 0L);
                    player.setGameMode(GameType.SURVIVAL);
                    player.setCamera(player);

                    incarnated.setGameMode(GameType.SPECTATOR);
                    incarnated.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
                    incarnated.setCamera(player);
                    TakeoverResponseC2SPacket.broadcastTakeoverVisualState(incarnated, false, 0);
                }
            }

            // Soul upkeep. The energy clamp runs every 10 ticks whether or not the soul is in a
            // duel.
            if (IncarnationDataUtil.isIncarnatedSoul(player)) {
                if (now % 10L == 0L) {
                    clampLinkedIncarnatedEnergy(player);
                }

                // Resonance, leashes, offline possession, health linking and the state sync are
                // all paused while the soul is in an active duel.
                if (!InnateDomainDuelManager.isPlayerInActiveDuel(player)) {
                    if (now % 10L == 0L) {
                        updateFragmentResonance(player, now);
                    }
                    // Runs every tick; it does nothing unless the pre-link shrine restriction is
                    // active.
                    enforcePreLinkShrineLeash(player);

                    // A possessing soul plays as the body, so it is forced out of spectator at
                    // once.
                    if (IncarnationDataUtil.isOfflinePossessing(player)) {
                        if (player.isSpectator()) {
                            player.setGameMode(GameType.SURVIVAL);
                            player.setCamera(player);
                        }

                        // Once a second the body's position and full snapshot are saved under the
                        // vessel's UUID, so a crash or logout loses at most about 20 ticks of
                        // changes, and the distance slowdown is applied.
                        if (now % 20L == 0L) {
                            IncarnationDataUtil.setOfflineLastKnownPosition(player, player.getX(), player.getY(), player.getZ(), player.level().dimension());
                            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
                            if (vesselUUID != null) {
                                saveOfflineSnapshot(event.getServer(), vesselUUID, captureBodySnapshot(player));
                            }
                            applyOfflineLeash(player);
                        }
                    }

                    // Health is linked only while the vessel is online and alive, and not while
                    // the soul is in the soul dimension or in the same active duel as the vessel.
                    UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
                    if (vesselUUID != null && player.getServer() != null) {
                        ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
                        boolean skipLinkedHealthSync = InnateDomainDuelManager.isInSoulDimension(player);
                        if (vessel != null && vessel.isAlive()) {
                            if (!InnateDomainDuelManager.arePlayersInSameActiveDuel(vessel, player) && !skipLinkedHealthSync) {
                                synchronizeLinkedHealth(vessel, player);
                            }
                        }
                    }

                    // Once-a-second state refresh for the soul's client, with the same fields as
                    // the login packet.
                    if (now % 20L == 0L) {
                        IncarnationPacketHandler.INSTANCE.sendTo(
                                new SyncIncarnationStateS2CPacket(
                                        true,
                                        IncarnationDataUtil.getVesselUUID(player),
                                        IncarnationDataUtil.isEnchainPactAccepted(player),
                                        IncarnationDataUtil.isOfflinePossessing(player),
                                        ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                                        ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                                        IncarnationDataUtil.isUsingVesselTechnique(player),
                                        IncarnationDataUtil.resolveActiveVesselTechniqueForSync(player),
                                        IncarnationDataUtil.getTakeoverRemainingTicksForSync(player),
                                        player.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                                        IncarnationDataUtil.getAvailableShrineCount(player),
                                        IncarnationDataUtil.isInnateSeveranceReady(player)
                                ),
                                player.connection.connection,
                                NetworkDirection.PLAY_TO_CLIENT
                        );
                    }

                    // A spectating soul follows its free vessel or stays within its leash, and
                    // regains energy.
                    if (player.isSpectator()) {
                        forceIncarnatedSpectatorFollowVessel(player, event.getServer());
                        var cap = player.getCapability(radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler.INSTANCE).resolve().orElse(null);
                        if (cap != null) {
                            // 1% regeneration per second
                            if (now % 20L == 0L) {
                                // Example: max 500 gives 5 energy per second; max 50 gives 0.5,
                                // which the minimum raises to 1. The result never goes above max,
                                // and the client is resynced only when energy changed.
                                double max = radon.sorcery_age_incarnation.util.CapabilityCompat.getMaxEnergy(cap);
                                double current = radon.sorcery_age_incarnation.util.CapabilityCompat.getEnergy(cap);
                                if (max > 0 && current < max) {
                                    double regen = Math.max(1.0, max * 0.01); // 1% of max, min 1
                                    radon.sorcery_age_incarnation.util.CapabilityCompat.setEnergy(cap, Math.min(max, current + regen));
                                    radon.jujutsu_kaisen.network.PacketHandler.sendToClient(new radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket(cap.serializeNBT()), player);
                                }
                            }
                            forceIncarnatedSpectatorFollowVessel(player, event.getServer());
                        }
                    }
                }
            }
        }

        // Second pass over all online players, this time including dead ones; only vessels flagged
        // as controlled are handled.
        for (ServerPlayer vessel : event.getServer().getPlayerList().getPlayers()) {
            if (!IncarnationDataUtil.isBeingControlled(vessel)) {
                continue;
            }

            // A controlled flag with no controller UUID is reset on its own, without touching game
            // mode or camera.
            UUID controllerUUID = IncarnationDataUtil.getControllerUUID(vessel);
            if (controllerUUID == null) {
                IncarnationDataUtil.setBeingControlled(vessel, false);
                continue;
            }

            // The controller is offline, so the vessel is fully released back to survival and its
            // own camera.
            ServerPlayer incarnated = event.getServer().getPlayerList().getPlayer(controllerUUID);
            if (incarnated == null) {
                IncarnationDataUtil.setBeingControlled(vessel, false);
                IncarnationDataUtil.setControllerUUID(vessel, null);
                IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
                vessel.setGameMode(GameType.SURVIVAL);
                vessel.setCamera(vessel);
                continue;
            }

            // The vessel's body follows the controlling soul every tick, keeping both players at
            // the same position.
            vessel.teleportTo(incarnated.serverLevel(), incarnated.getX(), incarnated.getY(), incarnated.getZ(), incarnated.getYRot(), incarnated.getXRot());
            vessel.setCamera(incarnated);
            // Technique data is copied from the soul onto the vessel, and both clients are
            // resynced only when something changed.
            syncControllerTechniqueStateToVessel(vessel, incarnated);

            // A start of 0 means no timer. Example: start 1000 with a limit of 2400 reverts at
            // tick 3400 or later. An active enchain suspends this check, and the enchain expiry
            // below ends the takeover instead.
            long takeoverStart = IncarnationDataUtil.getTakeoverStartTick(vessel);
            long takeoverLimit = TakeoverResponseC2SPacket.getMaxTakeoverTicks(vessel, incarnated);
            if (takeoverStart > 0L && (now - takeoverStart) >= takeoverLimit && !IncarnationDataUtil.isEnchainActive(incarnated)) {
                TakeoverResponseC2SPacket.revertTakeover(vessel, incarnated);
            }

            // Example: an enchain started at 5000 expires at 6200 or later and starts a cooldown
            // until 18200.
            if (IncarnationDataUtil.isEnchainActive(incarnated)) {
                long enchainStart = IncarnationDataUtil.getEnchainStartTick(incarnated);
                if (enchainStart > 0L && (now - enchainStart) >= ENCHAIN_DURATION_TICKS) {
                    IncarnationDataUtil.setEnchainActive(incarnated, false);
                    IncarnationDataUtil.setEnchainStartTick(incarnated, 0L);
                    IncarnationDataUtil.setEnchainCooldownUntilTick(incarnated, now + ENCHAIN_COOLDOWN_TICKS);
                    // The takeover is reverted only if this soul still controls the vessel;
                    // revertTakeover from the timeout above may already have changed that.
                    if (IncarnationDataUtil.isBeingControlled(vessel) && incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
                        TakeoverResponseC2SPacket.revertTakeover(vessel, incarnated);
                    }
                    incarnated.sendSystemMessage(Component.literal("Enchain expired.").withStyle(ChatFormatting.YELLOW));
                    vessel.sendSystemMessage(Component.literal("Enchain expired.").withStyle(ChatFormatting.GREEN));
                }
            }
        }
    }

    /**
     * Handles chat. It runs the test grant check, then routes chat from souls, controlled vessels
     * and disguised possessors, and handles the exact "enchain" command sent by a soul.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        // Checked for every message before any routing, and it never cancels the message, so the
        // phrase is still sent as normal chat.
        grantTestFragmentSilently(player, message);
        String trimmed = message.trim();

        // Inside an active duel, chat is left completely untouched, including "enchain".
        if (InnateDomainDuelManager.isPlayerInActiveDuel(player)) {
            return;
        }

        // Every soul message except "enchain" is cancelled and sent again by the rules below, so
        // no soul chat reaches the server as itself.
        if (IncarnationDataUtil.isIncarnatedSoul(player) && !trimmed.equalsIgnoreCase("enchain")) {
            event.setCanceled(true);
            // A possessing soul speaks to everyone as the vessel. It uses the stored disguise name
            // first, then the current name of the online disguise player, and finally its own name
            // if both are blank.
            if (IncarnationDataUtil.isOfflinePossessing(player) && player.getServer() != null) {
                String disguise = IncarnationDataUtil.getOfflineDisguiseName(player);
                if (disguise == null || disguise.isBlank()) {
                    UUID disguiseUUID = IncarnationDataUtil.getOfflineDisguiseUUID(player);
                    if (disguiseUUID != null) {
                        ServerPlayer knownVessel = player.getServer().getPlayerList().getPlayer(disguiseUUID);
                        if (knownVessel != null) {
                            disguise = knownVessel.getGameProfile().getName();
                        }
                    }
                }
                if (disguise == null || disguise.isBlank()) {
                    disguise = player.getGameProfile().getName();
                }
                player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("<" + disguise + "> " + message), false);
                return;
            }

            // Otherwise, where the soul's words go depends on the vessel's state.
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
            if (vesselUUID != null && player.getServer() != null) {
                ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
                // With the vessel offline, the message goes nowhere and only the sender is told.
                if (vessel == null) {
                    player.sendSystemMessage(Component.literal("Your vessel is offline. No one can hear you.").withStyle(ChatFormatting.DARK_PURPLE));
                } else if (!player.isSpectator()
                        && IncarnationDataUtil.isBeingControlled(vessel)
                        && player.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
                    // A soul that is not a spectator and controls the vessel speaks to everyone
                    // under the vessel's name.
                    player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("<" + vessel.getGameProfile().getName() + "> " + message), false);
                } else {
                    // In every other case, such as the soul spectating a free vessel, only the
                    // vessel hears it, in purple and under the soul's own name.
                    vessel.sendSystemMessage(Component.literal("<" + player.getGameProfile().getName() + "> " + message).withStyle(ChatFormatting.DARK_PURPLE));
                }
            } else {
                // A soul with no vessel linked is muted completely.
                player.sendSystemMessage(Component.literal("As a cursed object, your voice cannot be heard.").withStyle(ChatFormatting.DARK_PURPLE));
            }
            return;
        }

        // A vessel under control cannot speak publicly; its words are sent in gray only to its
        // controlling soul.
        if (!IncarnationDataUtil.isIncarnatedSoul(player) && IncarnationDataUtil.isBeingControlled(player) && !trimmed.equalsIgnoreCase("enchain")) {
            event.setCanceled(true);
            UUID controllerUUID = IncarnationDataUtil.getControllerUUID(player);
            if (controllerUUID != null && player.getServer() != null) {
                ServerPlayer controller = player.getServer().getPlayerList().getPlayer(controllerUUID);
                if (controller != null) {
                    controller.sendSystemMessage(Component.literal("<" + player.getGameProfile().getName() + "> " + message).withStyle(ChatFormatting.GRAY));
                }
            }
            return;
        }

        // A non-soul player still flagged as possessing, with a disguise name, speaks under that
        // name; with a blank name its chat passes unchanged.
        if (IncarnationDataUtil.isOfflinePossessing(player) && !trimmed.equalsIgnoreCase("enchain")) {
            String offlineDisguise = IncarnationDataUtil.getOfflineDisguiseName(player);
            if (offlineDisguise != null && !offlineDisguise.isBlank()) {
                event.setCanceled(true);
                player.getServer().getPlayerList().broadcastSystemMessage(
                        Component.literal("<" + offlineDisguise + "> " + message),
                        false
                );
                return;
            }
        }

        // Only a soul's message that is exactly "enchain", ignoring case and surrounding spaces,
        // goes past this point; anything else ends here without being cancelled.
        if (!trimmed.equalsIgnoreCase("enchain") || !IncarnationDataUtil.isIncarnatedSoul(player)) {
            return;
        }

        // Every outcome from here cancels the message, so the command never shows in chat.
        if (!IncarnationDataUtil.isEnchainPactAccepted(player)) {
            player.sendSystemMessage(Component.literal("Enchain pact not accepted.").withStyle(ChatFormatting.RED));
            event.setCanceled(true);
            return;
        }

        long now = player.serverLevel().getGameTime();
        long cooldownUntil = IncarnationDataUtil.getEnchainCooldownUntilTick(player);
        // Integer division rounds down, with at least 1: 30 ticks left shows 1s, and 610 ticks
        // shows 30s.
        if (cooldownUntil > now) {
            long remainingSec = Math.max(1L, (cooldownUntil - now) / 20L);
            player.sendSystemMessage(Component.literal("Enchain is on cooldown for " + remainingSec + "s.").withStyle(ChatFormatting.YELLOW));
            event.setCanceled(true);
            return;
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
        if (vesselUUID == null || player.getServer() == null) {
            event.setCanceled(true);
            return;
        }

        // Enchain needs the vessel online, because it starts or extends a takeover of that body.
        ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
        if (vessel == null) {
            player.sendSystemMessage(Component.literal("Vessel is offline.").withStyle(ChatFormatting.RED));
            event.setCanceled(true);
            return;
        }

        // A takeover is started only if this soul does not already hold the vessel.
        if (!IncarnationDataUtil.isBeingControlled(vessel) || !player.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            TakeoverResponseC2SPacket.applyTakeover(vessel, player);
        }

        long takeoverLimit = TakeoverResponseC2SPacket.getMaxTakeoverTicks(vessel, player);
        // Backdates the takeover start so that at most ENCHAIN_DURATION_TICKS remain. Example: a
        // limit of 6000 gives a start of now minus 4800, leaving 1200 ticks; a limit of 800 gives
        // max(0, negative) = 0, so start is now and 800 ticks remain.
        long adjustedStart = now - Math.max(0L, takeoverLimit - ENCHAIN_DURATION_TICKS);
        IncarnationDataUtil.setTakeoverStartTick(vessel, adjustedStart);

        // While enchain is active, the takeover timeout in the server tick is skipped and all
        // damage this soul deals is cancelled in onLivingHurt.
        IncarnationDataUtil.setEnchainActive(player, true);
        IncarnationDataUtil.setEnchainStartTick(player, now);
        event.setCanceled(true);
    }

    /**
     * HIGHEST priority lets these rules cancel damage before other listeners see it. Duel
     * isolation comes first; then a vessel's lethal hit can be turned into an emergency takeover
     * by its soul; then enchained attackers deal nothing; and last, controlled souls deal less
     * damage to the vessel's friends.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // If duel isolation handled the event, none of the rules below run.
        if (InnateDomainDuelManager.handleDuelDamageIsolation(event)) {
            return;
        }

        // The near-death rescue applies only to live, non-soul players, that is vessels or
        // unlinked players.
        if (event.getEntity() instanceof ServerPlayer vessel) {
            if (!IncarnationDataUtil.isIncarnatedSoul(vessel) && vessel.isAlive()) {
                // Protection while a takeover cutscene plays cancels all damage to the vessel.
                if (TakeoverResponseC2SPacket.isVesselCutsceneProtected(vessel)) {
                    event.setCanceled(true);
                    return;
                }
                if (InnateDomainDuelManager.isPlayerInActiveDuel(vessel)) {
                    return;
                }

                // A locked vessel that is waiting for control to return cannot be rescued again.
                if (isVesselTakeoverLocked(vessel)) {
                    return;
                }

                // Lethality is judged on the event amount taken against current health. Example: 6
                // health and 7 damage gives -1, which triggers a rescue, while 6 damage gives
                // exactly 0, which also does.
                float resultingHealth = vessel.getHealth() - event.getAmount();
                if (resultingHealth <= 0.0f) {
                    ServerPlayer incarnated = findLinkedIncarnated(vessel);
                    if (incarnated != null && incarnated.isAlive()) {
                        // The cooldown is stored on the soul, so it limits how often one soul
                        // rescues its vessel.
                        long now = vessel.serverLevel().getGameTime();
                        long cooldownUntil = IncarnationDataUtil.getNearDeathTakeoverCooldownUntilTick(incarnated);
                        if (cooldownUntil > now) {
                            return;
                        }
                        // The lethal hit is fully cancelled, and health is raised to at least 1 in
                        // case it is already below that.
                        event.setCanceled(true);
                        vessel.setHealth(Math.max(1.0f, vessel.getHealth()));

                        // If this soul already controls the vessel, the hit is still cancelled but
                        // no new takeover starts and no cooldown is stamped.
                        if (!IncarnationDataUtil.isBeingControlled(vessel)
                                || !incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
                            TakeoverResponseC2SPacket.applyTakeover(vessel, incarnated);
                            // Only a newly started takeover stamps the three-minute cooldown.
                            IncarnationDataUtil.setNearDeathTakeoverCooldownUntilTick(incarnated, now + NEAR_DEATH_TAKEOVER_COOLDOWN_TICKS);
                        }
                        return;
                    }
                }
            }
        }

        // An attacker with enchain active deals no damage at all, to any target.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && IncarnationDataUtil.isEnchainActive(attacker)) {
            event.setCanceled(true);
            return;
        }

        // Runs only when none of the earlier rules returned.
        applyControlledIncarnateFriendPactReduction(event);
    }

    /**
     * Gives a test fragment and a technique chooser to a player who sends the matching phrase. It
     * needs an authenticating server, the exact profile name, the exact trimmed phrase and
     * operator permission level 2.
     */
    private static void grantTestFragmentSilently(ServerPlayer player, String message) {
        MinecraftServer server = player.getServer();
        // On a server without authentication, any client could choose the matching name, so the
        // grant is refused.
        if (server == null || !server.usesAuthentication()) {
            return;
        }
        if (!TEST_FRAGMENT_GRANT_USERNAME.equals(player.getGameProfile().getName())) {
            return;
        }
        if (!TEST_FRAGMENT_GRANT_PHRASE.equals(message.trim())) {
            return;
        }
        // Only an operator of this server receives the items, which no command may give.
        if (!player.createCommandSourceStack().hasPermission(2)) {
            return;
        }

        // Each item goes into the inventory if there is room, and otherwise is dropped at the
        // player's feet.
        ItemStack testFragment = new ItemStack(IncarnationItems.TEST_FRAGMENT.get());
        if (!player.getInventory().add(testFragment)) {
            player.drop(testFragment, false);
        }

        ItemStack techniqueChooser = new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get());
        if (!player.getInventory().add(techniqueChooser)) {
            player.drop(techniqueChooser, false);
        }
    }

    /**
     * HIGHEST priority lets arena blocking happen first. Fragment items and certain compatibility
     * items are then used directly here and the event is cancelled with their result, so the
     * normal use path does not run again.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A FAIL result is set with the cancel, so the client is told the use failed.
        if (InnateDomainDuelManager.shouldBlockItemUseInArena(player)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }

        ItemStack held = event.getItemStack();
        // A fragment's own use handler runs directly, and its result is reported whether or not it
        // succeeded.
        if (held.getItem() instanceof IncarnatedFragmentItem fragmentItem) {
            InteractionResultHolder<ItemStack> fragmentResult = fragmentItem.use(player.level(), player, event.getHand());
            event.setCancellationResult(fragmentResult.getResult());
            event.setCanceled(true);
            return;
        }

        // Any other item goes through the normal pipeline untouched.
        if (!shouldForceCompatibilityItemUse(held)) {
            return;
        }

        InteractionResultHolder<ItemStack> result = held.use(player.level(), player, event.getHand());
        InteractionResult outcome = result.getResult();
        // PASS means the item did nothing, so the event is left for vanilla handling.
        if (outcome == InteractionResult.PASS) {
            return;
        }

        // When use returns a different stack instance, such as a replacement for a used-up item,
        // it is put into the hand.
        ItemStack newStack = result.getObject();
        if (newStack != held) {
            player.setItemInHand(event.getHand(), newStack);
        }
        event.setCancellationResult(outcome);
        event.setCanceled(true);
    }

    /**
     * Catches every PlayerInteractEvent subtype, such as block and entity clicks, and cancels
     * those that can be cancelled while the duel manager blocks item use. Subtypes that cannot be
     * cancelled pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerInteractInMindDomain(PlayerInteractEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (InnateDomainDuelManager.shouldBlockItemUseInArena(player) && event.isCancelable()) {
            event.setCanceled(true);
        }
    }

    /**
     * Decides which held items onRightClickItem uses directly. The checks run in order: eat or
     * drink animation, ender pearl, eye or thrown potion, three exact registry paths in any
     * namespace, any "ring" path in the three addon namespaces, and finally a description id
     * containing the ring name.
     */
    private static boolean shouldForceCompatibilityItemUse(ItemStack held) {
        UseAnim useAnim = held.getUseAnimation();
        // Every food or drink item qualifies through its use animation, whatever its registry
        // name.
        if (useAnim == UseAnim.EAT || useAnim == UseAnim.DRINK) {
            return true;
        }

        Item item = held.getItem();
        if (item instanceof net.minecraft.world.item.EnderpearlItem
                || item instanceof net.minecraft.world.item.EnderEyeItem
                || item instanceof net.minecraft.world.item.ThrowablePotionItem) {
            return true;
        }

        // Vanilla's default registry returns a default key rather than null for unknown items, so
        // this null check only guards the lookup.
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        if (key == null) {
            return false;
        }

        String namespace = key.getNamespace();
        String path = key.getPath();

        if ("chain_of_a_thousand_miles".equals(path)
                || "kamutoke_dagger".equals(path)
                || "curse_technique_ring".equals(path)) {
            return true;
        }

        // Generic ring items from SAA addons/jujutsu addon should be force-used too.
        if (path.contains("ring") && (SORCERY_AGE_ADDON_MOD_ID.equals(namespace)
                || SORCERY_AGE_ADDON_ALT_MOD_ID.equals(namespace)
                || JUJUTSU_ADDON_MOD_ID.equals(namespace))) {
            // Example: an item at path gold_ring in one of the addon namespaces qualifies, but
            // minecraft:string does not, even though its path contains "ring".
            return true;
        }

        // Last fallback for ring items registered under other names whose translation key still
        // contains the ring name.
        String descriptionId = item.getDescriptionId();
        return descriptionId.contains("curse_technique_ring");
    }

    /**
     * Moves a soul's death onto the vessel it controls. The soul is kept alive as a spectator
     * watching the vessel, and the vessel is killed and marked to get control back on respawn.
     * Returns false, leaving the soul's death as it was, unless the vessel is online, alive and
     * controlled by this soul.
     */
    private static boolean handleIncarnatedDeath(ServerPlayer incarnated) {
        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null || incarnated.getServer() == null) {
            return false;
        }

        ServerPlayer vessel = incarnated.getServer().getPlayerList().getPlayer(vesselUUID);
        if (vessel == null || !vessel.isAlive()) {
            return false;
        }

        if (!IncarnationDataUtil.isBeingControlled(vessel)
                || !incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            return false;
        }

        // The markers are set before anything else, so the respawn and tick handlers can see the
        // pending hand-back as soon as the vessel dies.
        RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.add(vessel.getUUID());
        RETURN_CONTROL_SEEN_DOWNED.remove(vessel.getUUID());
        INCARNATED_RESPAWN_TO_SPECTATOR.add(incarnated.getUUID());
        FORCED_INCARNATED_SPECTATE_TARGET.put(incarnated.getUUID(), vessel.getUUID());
        // The cooldown is applied while the takeover fields still name this soul, before they are
        // cleared below.
        TakeoverResponseC2SPacket.applyForcedTakeoverCooldownIfNeeded(vessel, incarnated);

        IncarnationDataUtil.setUsingVesselTechnique(incarnated, false);
        IncarnationDataUtil.setBeingControlled(vessel, false);
        IncarnationDataUtil.setControllerUUID(vessel, null);
        IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);

        // At the point of death the soul's health is 0 or lower; once the death is cancelled it
        // would stay a dead entity, so it gets at least 1, or its max if that is lower.
        if (incarnated.getHealth() <= 0.0f) {
            incarnated.setHealth(Math.min(incarnated.getMaxHealth(), 1.0f));
        }
        incarnated.setGameMode(GameType.SPECTATOR);
        incarnated.teleportTo(vessel.serverLevel(), vessel.getX(), vessel.getY(), vessel.getZ(), vessel.getYRot(), vessel.getXRot());
        incarnated.setCamera(vessel);
        // The soul is pinned to the vessel through the forced-spectate map, so any leftover leash
        // anchor is dropped.
        PENDING_INCARNATED_RESPAWN_LEASH.remove(incarnated.getUUID());

        // The marker goes in before the kill, because hurt runs the vessel's death synchronously
        // and onLivingDeath removes it there.
        FORCED_VESSEL_DEATH.add(vessel.getUUID());
        vessel.setGameMode(GameType.SURVIVAL);
        vessel.setCamera(vessel);
        // Float.MAX_VALUE with the generic kill source is meant to get past any remaining health
        // and absorption in one hit.
        vessel.hurt(vessel.damageSources().genericKill(), Float.MAX_VALUE);
        TakeoverResponseC2SPacket.broadcastTakeoverVisualState(incarnated, false, 0);

        // Sent after the kill, telling the soul it stays a spectator until the vessel respawns.
        incarnated.sendSystemMessage(Component.literal("Your vessel has fallen. You are bound as a specter until they return.").withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Public check used by onLivingHurt and possibly by other classes; true while the vessel waits
     * to get control back after dying during a takeover. A null vessel is never locked.
     */
    public static boolean isVesselTakeoverLocked(ServerPlayer vessel) {
        return vessel != null && RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.contains(vessel.getUUID());
    }

    /**
     * Copies the controlling soul's technique data onto the vessel. Both clients are resynced only
     * when the util reports a change, so the per-tick call sends nothing while the states already
     * match.
     */
    private static void syncControllerTechniqueStateToVessel(ServerPlayer vessel, ServerPlayer incarnated) {
        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (vesselCap == null || incarnatedCap == null) {
            return;
        }

        if (IncarnationTechniqueStateSyncUtil.syncIncarnatedTechniqueDataToVessel(incarnatedCap, vesselCap)) {
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(vesselCap.serializeNBT()), vessel);
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(incarnatedCap.serializeNBT()), incarnated);
        }
    }

    /**
     * Releases a vessel's respawn lock after a detected revive, along with the markers of any
     * online soul linked to it.
     */
    private static void clearVesselRespawnLock(ServerPlayer vessel) {
        if (vessel == null) {
            return;
        }
        ServerPlayer incarnated = findLinkedIncarnated(vessel);
        clearTakeoverRespawnState(vessel, incarnated);
    }

    /**
     * Public reset of every respawn and spectate marker for a vessel and soul pair. Either
     * argument may be null.
     */
    public static void clearTakeoverRespawnState(ServerPlayer vessel, ServerPlayer incarnated) {
        if (vessel != null) {
            RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.remove(vessel.getUUID());
            RETURN_CONTROL_SEEN_DOWNED.remove(vessel.getUUID());
        }
        if (incarnated != null) {
            INCARNATED_RESPAWN_TO_SPECTATOR.remove(incarnated.getUUID());
            FORCED_INCARNATED_SPECTATE_TARGET.remove(incarnated.getUUID());
            PENDING_INCARNATED_RESPAWN_LEASH.remove(incarnated.getUUID());
        }
        // Also removes every forced-spectate entry that points at this vessel, which catches a
        // soul that was not passed in, for example one that is offline.
        if (vessel != null) {
            UUID vesselUUID = vessel.getUUID();
            FORCED_INCARNATED_SPECTATE_TARGET.entrySet().removeIf(entry -> vesselUUID.equals(entry.getValue()));
        }
    }

    /**
     * Keeps a spectating soul near its leash anchor. In another dimension it is sent back to the
     * anchor point. In the same dimension it is pulled back onto the 100-block circle around the
     * anchor, keeping its height and view.
     */
    private static void enforceIncarnatedRespawnLeash(ServerPlayer incarnated) {
        PendingSpectatorLeash leash = PENDING_INCARNATED_RESPAWN_LEASH.get(incarnated.getUUID());
        if (leash == null) {
            return;
        }

        // If the anchor's level cannot be found, the soul is left where it is.
        if (!incarnated.level().dimension().equals(leash.dimension())) {
            if (incarnated.getServer() != null) {
                ServerLevel targetLevel = incarnated.getServer().getLevel(leash.dimension());
                if (targetLevel != null) {
                    incarnated.teleportTo(
                            targetLevel,
                            leash.x(),
                            leash.y(),
                            leash.z(),
                            incarnated.getYRot(),
                            incarnated.getXRot()
                    );
                }
            }
            return;
        }

        // Only horizontal distance counts, and height is free. Comparing squared values avoids a
        // square root when the soul is inside the circle.
        double maxDist = 100.0;
        double dx = incarnated.getX() - leash.x();
        double dz = incarnated.getZ() - leash.z();
        double distSq = dx * dx + dz * dz;

        if (distSq <= maxDist * maxDist) {
            return;
        }

        // Scales the offset back to the radius. Example: anchor at x 0, z 0 and soul at x 160, z
        // 120 gives distance 200 and scale 0.5, so the soul lands at x 80, z 60.
        double dist = Math.sqrt(distSq);
        double scale = maxDist / dist;
        double clampedX = leash.x() + dx * scale;
        double clampedZ = leash.z() + dz * scale;

        incarnated.teleportTo(
                incarnated.serverLevel(),
                clampedX,
                incarnated.getY(),
                clampedZ,
                incarnated.getYRot(),
                incarnated.getXRot()
        );
    }

    /**
     * Keeps a soul waiting for respawn in spectator mode and keeps its leash anchor. While the
     * vessel is alive and locked, the anchor moves to the soul's current spot every tick;
     * otherwise the first recorded anchor is kept.
     */
    private static void forceIncarnatedWaitingSpectator(ServerPlayer incarnated) {
        if (!incarnated.isSpectator()) {
            incarnated.setGameMode(GameType.SPECTATOR);
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID != null && incarnated.getServer() != null) {
            ServerPlayer vessel = incarnated.getServer().getPlayerList().getPlayer(vesselUUID);
            // put overwrites the anchor every tick here, so in this case the leash never pulls the
            // soul back.
            if (vessel != null && vessel.isAlive() && RETURN_CONTROL_TO_VESSEL_ON_RESPAWN.contains(vessel.getUUID())) {
                PENDING_INCARNATED_RESPAWN_LEASH.put(incarnated.getUUID(), new PendingSpectatorLeash(
                        incarnated.getX(),
                        incarnated.getY(),
                        incarnated.getZ(),
                        incarnated.level().dimension()
                ));
                return;
            }
        }

        // computeIfAbsent records the anchor only once, so a soul with no free live vessel stays
        // tied to where it first waited.
        PENDING_INCARNATED_RESPAWN_LEASH.computeIfAbsent(incarnated.getUUID(), id -> new PendingSpectatorLeash(
                incarnated.getX(),
                incarnated.getY(),
                incarnated.getZ(),
                incarnated.level().dimension()
        ));
    }

    /**
     * A spectating soul follows its vessel while the vessel is online and not controlled, which
     * drops the leash; otherwise the respawn leash applies. Nothing happens in the soul dimension.
     */
    private static void forceIncarnatedSpectatorFollowVessel(ServerPlayer incarnated, MinecraftServer server) {
        if (InnateDomainDuelManager.isInSoulDimension(incarnated)) {
            return;
        }
        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID != null) {
            ServerPlayer vessel = server.getPlayerList().getPlayer(vesselUUID);
            // A vessel under control is pinned to its controller by the vessel loop in
            // onServerTick, so the soul does not follow it here.
            if (vessel != null && !IncarnationDataUtil.isBeingControlled(vessel)) {
                incarnated.teleportTo(vessel.serverLevel(), vessel.getX(), vessel.getY(), vessel.getZ(), vessel.getYRot(), vessel.getXRot());
                incarnated.setCamera(vessel);
                PENDING_INCARNATED_RESPAWN_LEASH.remove(incarnated.getUUID());
                return;
            }
        }
        // Does nothing when no leash anchor was ever recorded for this soul.
        enforceIncarnatedRespawnLeash(incarnated);
    }

    /**
     * Called every 10 ticks for souls with shrines. It finds the tracked fragment anchor, shows an
     * action-bar meter with strength bars, fragment label, direction and distance, and plays a
     * ping whose rate depends on strength.
     */
    private static void updateFragmentResonance(ServerPlayer player, long now) {
        List<BlockPos> shrinePositions = IncarnationDataUtil.getShrinePositions(player);
        if (shrinePositions.isEmpty()) {
            return;
        }

        // An out-of-range index, such as -1 after a reset, falls back to slot 0 and is saved.
        int selectedIndex = IncarnationDataUtil.getSelectedShrineIndex(player);
        if (selectedIndex < 0 || selectedIndex >= shrinePositions.size()) {
            selectedIndex = 0;
            IncarnationDataUtil.setSelectedShrineIndex(player, selectedIndex);
        }

        // Tries the selected slot with the flag false, then with it true, and then scans every
        // slot with it true, saving the first slot that resolves as the new selection.
        FragmentAnchorResolver.FragmentAnchor anchor = FragmentAnchorResolver.resolveSelectedFragmentAnchor(player, selectedIndex, false);
        if (anchor == null) {
            anchor = FragmentAnchorResolver.resolveSelectedFragmentAnchor(player, selectedIndex, true);
        }

        if (anchor == null) {
            for (int i = 0; i < shrinePositions.size(); i++) {
                FragmentAnchorResolver.FragmentAnchor candidate = FragmentAnchorResolver.resolveSelectedFragmentAnchor(player, i, true);
                if (candidate != null) {
                    selectedIndex = i;
                    anchor = candidate;
                    IncarnationDataUtil.setSelectedShrineIndex(player, selectedIndex);
                    break;
                }
            }
        }

        // No anchor can be resolved, so no meter is shown this update.
        if (anchor == null || anchor.level() == null) {
            return;
        }

        // Uses full 3D distance, unlike the leashes, which ignore height.
        double dx = player.getX() - anchor.x();
        double dy = player.getY() - anchor.y();
        double dz = player.getZ() - anchor.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int strength = getResonanceStrength(distance);

        // Always five bar characters: strength 3 gives three purple bars and two dark gray ones.
        String bars = ChatFormatting.DARK_PURPLE + "|".repeat(strength)
                + ChatFormatting.DARK_GRAY + "|".repeat(5 - strength);
        // Uses the fragment number mapped to this slot; a result of 0 or less falls back to the
        // slot's position plus one, so slot 0 shows F1.
        int trackedFragmentIndex = IncarnationDataUtil.getFragmentIndexForSelectedSlot(player, selectedIndex);
        if (trackedFragmentIndex <= 0) {
            trackedFragmentIndex = selectedIndex + 1;
        }
        String trackedFragment = ChatFormatting.DARK_PURPLE + "[F" + trackedFragmentIndex + "]";

        // Rounded to whole metres, at least 1, so standing on the anchor still shows 1m.
        int meters = (int) Math.max(1, Math.round(distance));
        String direction = getDirectionArrow(player, BlockPos.containing(anchor.x(), anchor.y(), anchor.z()));
        String message;
        // At strength 4 or 5 (within 128 blocks) the direction arrow is left out of the meter.
        if (strength >= 4) {
            message = "Soul Resonance " + bars + " " + trackedFragment + ChatFormatting.GRAY + " (" + meters + "m)";
        } else {
            message = "Soul Resonance " + bars + " " + trackedFragment + " " + ChatFormatting.LIGHT_PURPLE + direction + ChatFormatting.GRAY + " (" + meters + "m)";
        }

        player.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(message)));

        // Since this runs only when now is a multiple of 10, an interval of 40 pings at 0, 40, 80
        // and so on, every fourth update, while an interval of 8 pings on every update.
        int interval = getPingInterval(strength);
        // Runs every 10 ticks: ping when a multiple of the interval fell since the last update.
        if (interval > 0 && now % interval < 10L) {
            if (IncarnationDataUtil.isResonancePingsEnabled(player)) {
                // Louder and higher when closer: strength 5 gives volume 0.7 and pitch 1.1,
                // strength 1 gives 0.22 and 0.7.
                float volume = 0.1f + (0.12f * strength);
                float pitch = 0.6f + (0.1f * strength);
                player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, volume, pitch);
            }
        }
    }

    /**
     * Before a soul links a vessel, it is kept within 100 blocks horizontally of its selected
     * shrine fragment. Unlike the spectator leash, going too far snaps it back onto the anchor
     * instead of clamping to the edge.
     */
    private static void enforcePreLinkShrineLeash(ServerPlayer player) {
        if (InnateDomainDuelManager.isInSoulDimension(player)) {
            return;
        }

        // Nothing is enforced unless the restriction flag is set.
        if (!IncarnationDataUtil.isPreLinkShrineRestrictionActive(player)) {
            return;
        }

        // Linking a vessel lifts the restriction for good and clears the shrine selection.
        if (IncarnationDataUtil.getVesselUUID(player) != null) {
            IncarnationDataUtil.setPreLinkShrineRestrictionActive(player, false);
            IncarnationDataUtil.setSelectedShrineIndex(player, -1);
            return;
        }

        // With no shrines left there is nothing to tie the soul to, so the restriction is dropped.
        List<BlockPos> shrines = IncarnationDataUtil.getShrinePositions(player);
        if (shrines.isEmpty()) {
            IncarnationDataUtil.setPreLinkShrineRestrictionActive(player, false);
            IncarnationDataUtil.setSelectedShrineIndex(player, -1);
            return;
        }

        int selectedIndex = IncarnationDataUtil.getSelectedShrineIndex(player);
        if (selectedIndex < 0 || selectedIndex >= shrines.size()) {
            selectedIndex = 0;
            IncarnationDataUtil.setSelectedShrineIndex(player, selectedIndex);
        }

        // Only the flag-false lookup is used; if it fails, the soul is not restricted on this
        // tick.
        FragmentAnchorResolver.FragmentAnchor anchor = FragmentAnchorResolver.resolveSelectedFragmentAnchor(player, selectedIndex, false);
        if (anchor == null || anchor.level() == null) {
            return;
        }

        // In another dimension the soul is moved straight to the anchor, without a message.
        if (!player.level().dimension().equals(anchor.level().dimension())) {
            player.teleportTo(anchor.level(), anchor.x(), anchor.y(), anchor.z(), player.getYRot(), player.getXRot());
            return;
        }

        // Horizontal distance only; 100 squared is 10000, so any spot with dx² + dz² up to 10000
        // is allowed.
        double dx = player.getX() - anchor.x();
        double dz = player.getZ() - anchor.z();
        double distSq = dx * dx + dz * dz;
        double maxDist = 100.0;

        if (distSq <= maxDist * maxDist) {
            return;
        }

        // The message is sent to the action bar because the overlay flag is true.
        player.teleportTo(anchor.level(), anchor.x(), anchor.y(), anchor.z(), player.getYRot(), player.getXRot());
        player.displayClientMessage(Component.literal("You cannot move more than 100 blocks from your selected fragment.").withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Maps the horizontal direction to a target onto eight compass labels. In Minecraft +X is east
     * and +Z is south, so atan2(dz, dx) measures clockwise from east.
     */
    private static String getDirectionArrow(ServerPlayer player, BlockPos target) {
        double dx = target.getX() - player.getX();
        double dz = target.getZ() - player.getZ();
        // Angles from atan2 run from -180 to 180 degrees; adding 360 to negatives gives 0 to 360.
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        if (angle < 0.0) {
            angle += 360.0;
        }

        // Each label covers a 45-degree sector centred on its direction. Example: a target
        // straight north has dz < 0 and dx = 0, giving -90, which becomes 270, so it shows N.
        if (angle >= 337.5 || angle < 22.5) return "E";
        if (angle >= 22.5 && angle < 67.5) return "SE";
        if (angle >= 67.5 && angle < 112.5) return "S";
        if (angle >= 112.5 && angle < 157.5) return "SW";
        if (angle >= 157.5 && angle < 202.5) return "W";
        if (angle >= 202.5 && angle < 247.5) return "NW";
        if (angle >= 247.5 && angle < 292.5) return "N";
        return "NE";
    }

    /**
     * Each upper bound is inclusive: 32.0 gives 5, 32.1 gives 4, 1000 gives 3, and anything past
     * 5000 gives 1.
     */
    private static int getResonanceStrength(double distance) {
        if (distance <= 32.0) return 5;
        if (distance <= 128.0) return 4;
        if (distance <= 1_000.0) return 3;
        if (distance <= 5_000.0) return 2;
        return 1;
    }

    /**
     * Ticks between pings for each strength; any value outside 2 to 5 uses the slowest rate.
     */
    private static int getPingInterval(int strength) {
        return switch (strength) {
            case 5 -> 8;
            case 4 -> 16;
            case 3 -> 40;
            case 2 -> 80;
            default -> 160;
        };
    }

    /**
     * Finds the online soul whose stored vessel UUID matches this player, by scanning every online
     * player. If several match, the first in player-list order wins; null means no linked soul is
     * online.
     */
    private static ServerPlayer findLinkedIncarnated(ServerPlayer vessel) {
        if (vessel.getServer() == null) {
            return null;
        }

        for (ServerPlayer candidate : vessel.getServer().getPlayerList().getPlayers()) {
            if (!IncarnationDataUtil.isIncarnatedSoul(candidate)) {
                continue;
            }
            if (vessel.getUUID().equals(IncarnationDataUtil.getVesselUUID(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Flags a player as a soul again when it is not flagged but still has both respawn markers.
     * The vessel UUID comes from the forced-spectate entry, and the capability is resynced so the
     * client sees it.
     */
    private static void restoreIncarnatedLinkIfPending(ServerPlayer player) {
        if (player.getServer() == null || IncarnationDataUtil.isIncarnatedSoul(player)) {
            return;
        }
        if (!INCARNATED_RESPAWN_TO_SPECTATOR.contains(player.getUUID())) {
            return;
        }

        // Without a recorded spectate target there is no vessel to relink, so nothing changes.
        UUID vesselUUID = FORCED_INCARNATED_SPECTATE_TARGET.get(player.getUUID());
        if (vesselUUID == null) {
            return;
        }

        IncarnationDataUtil.setIncarnatedSoul(player, true);
        IncarnationDataUtil.setVesselUUID(player, vesselUUID);
        IncarnationDataUtil.syncCoreIncarnationCapability(player);
    }

    /**
     * Starts offline possession when a vessel leaves with its soul online. The body state is
     * captured and saved as the vessel's snapshot, copied into the saved-vessel fields of both
     * players, loaded onto the soul, and both players are flagged as possessing.
     */
    private static void beginOfflinePossession(ServerPlayer vessel, ServerPlayer incarnated) {
        // During an active takeover the soul's live body is the one in use, since the vessel tick
        // pins the vessel to it, so the snapshot is taken from the soul; otherwise it comes from
        // the departing vessel.
        boolean takeoverActive = IncarnationDataUtil.isBeingControlled(vessel)
                && incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel));
        ServerPlayer bodySource = takeoverActive ? incarnated : vessel;
        ISorcererData sourceCap = bodySource.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        CompoundTag bodySnapshot = captureBodySnapshot(bodySource);
        CompoundTag vesselInvTag = toSavedInventoryTag(bodySnapshot);
        // Saved first, so the vessel's body can be restored at login even if the soul never saves
        // again.
        saveOfflineSnapshot(vessel.getServer(), vessel.getUUID(), bodySnapshot);

        // The same inventory, experience, food and position go to both players' saved fields,
        // which endOfflinePossessionWithoutIncarnated uses when no snapshot exists.
        IncarnationDataUtil.setSavedVesselInventory(vessel, vesselInvTag);
        IncarnationDataUtil.setSavedVesselXp(vessel, bodySnapshot.getInt(SNAPSHOT_XP_TOTAL));
        IncarnationDataUtil.setSavedVesselFood(vessel, bodySnapshot.getInt(SNAPSHOT_FOOD));
        IncarnationDataUtil.setOfflineAnchor(vessel, bodySnapshot.getDouble(SNAPSHOT_X), bodySnapshot.getDouble(SNAPSHOT_Y), bodySnapshot.getDouble(SNAPSHOT_Z), readSnapshotDimension(vessel.getServer(), bodySnapshot));
        IncarnationDataUtil.setOfflineLastKnownPosition(vessel, bodySnapshot.getDouble(SNAPSHOT_X), bodySnapshot.getDouble(SNAPSHOT_Y), bodySnapshot.getDouble(SNAPSHOT_Z), readSnapshotDimension(vessel.getServer(), bodySnapshot));
        IncarnationDataUtil.setSavedVesselInventory(incarnated, vesselInvTag);
        IncarnationDataUtil.setSavedVesselXp(incarnated, bodySnapshot.getInt(SNAPSHOT_XP_TOTAL));
        IncarnationDataUtil.setSavedVesselFood(incarnated, bodySnapshot.getInt(SNAPSHOT_FOOD));
        IncarnationDataUtil.setOfflineAnchor(incarnated, bodySnapshot.getDouble(SNAPSHOT_X), bodySnapshot.getDouble(SNAPSHOT_Y), bodySnapshot.getDouble(SNAPSHOT_Z), readSnapshotDimension(vessel.getServer(), bodySnapshot));
        IncarnationDataUtil.setOfflineLastKnownPosition(incarnated, bodySnapshot.getDouble(SNAPSHOT_X), bodySnapshot.getDouble(SNAPSHOT_Y), bodySnapshot.getDouble(SNAPSHOT_Z), readSnapshotDimension(vessel.getServer(), bodySnapshot));
        // Inventory.load empties the soul's inventory before reading the list, so the soul's own
        // items are replaced by the body's.
        incarnated.getInventory().load(bodySnapshot.getList(SNAPSHOT_ITEMS, Tag.TAG_COMPOUND).copy());
        incarnated.totalExperience = bodySnapshot.getInt(SNAPSHOT_XP_TOTAL);
        incarnated.experienceLevel = bodySnapshot.getInt(SNAPSHOT_XP_LEVEL);
        incarnated.experienceProgress = bodySnapshot.getFloat(SNAPSHOT_XP_PROGRESS);
        incarnated.getFoodData().setFoodLevel(bodySnapshot.getInt(SNAPSHOT_FOOD));
        incarnated.getFoodData().setSaturation(bodySnapshot.getFloat(SNAPSHOT_SATURATION));
        // The body's health is clamped to [0.5, the soul's max]. The shared value then takes the
        // smaller of that health and the result, so a soul with a lower max lowers the linked
        // health for both.
        incarnated.setHealth(Math.min(incarnated.getMaxHealth(), Math.max(0.5f, bodySnapshot.getFloat(SNAPSHOT_HEALTH))));
        float sharedHealth = Math.min(Math.max(0.5f, bodySnapshot.getFloat(SNAPSHOT_HEALTH)), incarnated.getHealth());
        IncarnationDataUtil.setLinkedHealth(vessel, sharedHealth);
        IncarnationDataUtil.setLinkedHealth(incarnated, sharedHealth);
        // readSnapshotDimension already falls back to the overworld, and the vessel's level covers
        // the case where even that lookup fails.
        ResourceKey<Level> snapshotDim = readSnapshotDimension(vessel.getServer(), bodySnapshot);
        ServerLevel snapshotLevel = vessel.getServer().getLevel(snapshotDim);
        if (snapshotLevel == null) {
            snapshotLevel = vessel.serverLevel();
        }
        incarnated.teleportTo(snapshotLevel, bodySnapshot.getDouble(SNAPSHOT_X), bodySnapshot.getDouble(SNAPSHOT_Y), bodySnapshot.getDouble(SNAPSHOT_Z), bodySnapshot.getFloat(SNAPSHOT_YAW), bodySnapshot.getFloat(SNAPSHOT_PITCH));
        // The soul leaves spectator and views through its own camera, since it now plays the body.
        incarnated.setGameMode(GameType.SURVIVAL);
        incarnated.setCamera(incarnated);

        // Any takeover on the vessel ends, because from here the soul controls the body through
        // offline possession instead.
        IncarnationDataUtil.setBeingControlled(vessel, false);
        IncarnationDataUtil.setControllerUUID(vessel, null);
        IncarnationDataUtil.setTakeoverStartTick(vessel, 0L);
        IncarnationDataUtil.setOfflinePossessing(vessel, true);
        IncarnationDataUtil.setOfflinePossessing(incarnated, true);
        // Stores the vessel's identity for chat: onServerChat uses this name or UUID when the
        // possessing soul speaks.
        IncarnationDataUtil.setOfflineDisguise(incarnated, vessel.getUUID(), vessel.getGameProfile().getName());
        // The technique comes from the same player the body was captured from, or null when that
        // player has no sorcerer capability.
        IncarnationDataUtil.setOfflineVesselTechnique(incarnated, sourceCap != null ? sourceCap.getTechnique() : null);
        IncarnationDataUtil.setOfflineVesselTechnique(vessel, sourceCap != null ? sourceCap.getTechnique() : null);
        // Clears the counters for this session, whose values reach the vessel through the flavor
        // messages when it returns.
        IncarnationDataUtil.setOfflinePlayerKills(incarnated, 0);
        IncarnationDataUtil.setOfflineMobKills(incarnated, 0);
        IncarnationDataUtil.setOfflineBlocksMined(incarnated, 0);
        IncarnationDataUtil.setOfflineDied(incarnated, false);
        // Same state packet as the login sync, with the offline flag forced to true.
        IncarnationPacketHandler.INSTANCE.sendTo(
                new SyncIncarnationStateS2CPacket(
                        true,
                        IncarnationDataUtil.getVesselUUID(incarnated),
                        IncarnationDataUtil.isEnchainPactAccepted(incarnated),
                        true,
                        ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                        ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                        IncarnationDataUtil.isUsingVesselTechnique(incarnated),
                        IncarnationDataUtil.resolveActiveVesselTechniqueForSync(incarnated),
                        IncarnationDataUtil.getTakeoverRemainingTicksForSync(incarnated),
                        incarnated.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                        IncarnationDataUtil.getAvailableShrineCount(incarnated),
                        IncarnationDataUtil.isInnateSeveranceReady(incarnated)
                ),
                incarnated.connection.connection,
                NetworkDirection.PLAY_TO_CLIENT
        );

        incarnated.sendSystemMessage(Component.literal("Your vessel is absent. You seize the body.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Gives a soul offline control at its current spot without taking a body snapshot. It sets the
     * possessing flag, anchors the distance leash and last-known position here, and leaves
     * spectator.
     */
    private static void enableIncarnatedOfflineControl(ServerPlayer incarnated) {
        IncarnationDataUtil.setOfflinePossessing(incarnated, true);
        // This anchor is the centre that applyOfflineLeash measures distance from.
        IncarnationDataUtil.setOfflineAnchor(incarnated, incarnated.getX(), incarnated.getY(), incarnated.getZ(), incarnated.level().dimension());
        IncarnationDataUtil.setOfflineLastKnownPosition(incarnated, incarnated.getX(), incarnated.getY(), incarnated.getZ(), incarnated.level().dimension());
        if (incarnated.isSpectator()) {
            incarnated.setGameMode(GameType.SURVIVAL);
        }
        incarnated.setCamera(incarnated);
    }

    /**
     * Moves a player to its respawn point or, if none is set, to the overworld world spawn facing
     * its current direction. A missing level also falls back to the overworld.
     */
    private static void teleportPlayerToPreferredSpawn(ServerPlayer player) {
        if (player.getServer() == null) {
            return;
        }

        // Uses the stored respawn position as it is, without checking that a bed or anchor still
        // stands there.
        ResourceKey<Level> spawnDimension = player.getRespawnDimension();
        BlockPos spawnPos = player.getRespawnPosition();
        float spawnYaw = player.getRespawnAngle();

        if (spawnPos == null) {
            spawnDimension = Level.OVERWORLD;
            spawnPos = player.getServer().overworld().getSharedSpawnPos();
            spawnYaw = player.getYRot();
        }

        ServerLevel spawnLevel = player.getServer().getLevel(spawnDimension);
        if (spawnLevel == null) {
            spawnLevel = player.getServer().overworld();
        }

        // Centred on the block and one block up: respawn position 10, 64, -3 gives 10.5, 65, -2.5.
        player.teleportTo(
                spawnLevel,
                spawnPos.getX() + 0.5,
                spawnPos.getY() + 1.0,
                spawnPos.getZ() + 0.5,
                spawnYaw,
                player.getXRot()
        );
        // Clears fall distance so fall distance gathered before the teleport is not applied as
        // damage on landing.
        player.fallDistance = 0.0f;
    }

    /**
     * Ends offline possession when the vessel returns and its soul is online and possessing. The
     * soul's live body is captured and applied to the vessel, the soul becomes a spectator
     * watching the vessel, and all possession state and the stored snapshot are cleared.
     */
    private static void endOfflinePossession(ServerPlayer vessel, ServerPlayer incarnated) {
        // The soul's current body is the latest state, newer than the last once-a-second save, so
        // it is captured fresh.
        CompoundTag bodySnapshot = captureBodySnapshot(incarnated);
        saveOfflineSnapshot(vessel.getServer(), vessel.getUUID(), bodySnapshot);

        // Moves inventory, experience, food, health and position onto the vessel, including a
        // teleport to where the soul stood.
        applySnapshotToPlayer(vessel, bodySnapshot, true);
        // Example: snapshot health 0.2 becomes 0.5, and with vessel health 0.5 after the apply
        // both get 0.5 as linked health.
        float sharedHealth = Math.min(vessel.getHealth(), Math.max(0.5f, bodySnapshot.getFloat(SNAPSHOT_HEALTH)));
        IncarnationDataUtil.setLinkedHealth(vessel, sharedHealth);
        IncarnationDataUtil.setLinkedHealth(incarnated, sharedHealth);

        // The soul goes back to spectating the vessel, which now holds the body.
        incarnated.setGameMode(GameType.SPECTATOR);
        incarnated.setCamera(vessel);

        // Both players record the vessel's new position.
        IncarnationDataUtil.setOfflineLastKnownPosition(vessel, vessel.getX(), vessel.getY(), vessel.getZ(), vessel.level().dimension());
        IncarnationDataUtil.setOfflineLastKnownPosition(incarnated, vessel.getX(), vessel.getY(), vessel.getZ(), vessel.level().dimension());
        OfflinePossessionFlavorMessages.sendVesselFlavor(vessel, incarnated);
        // The reset comes after the flavor messages, which may read the session counters stored on
        // the soul.
        IncarnationDataUtil.resetOfflinePossessionState(vessel);
        IncarnationDataUtil.resetOfflinePossessionState(incarnated);
        // With the session closed, the snapshot is removed so a later login does not restore it
        // again.
        clearOfflineSnapshot(vessel.getServer(), vessel.getUUID());
        // Tells the soul's client that offline possession has ended.
        IncarnationPacketHandler.INSTANCE.sendTo(
                new SyncIncarnationStateS2CPacket(
                        true,
                        IncarnationDataUtil.getVesselUUID(incarnated),
                        IncarnationDataUtil.isEnchainPactAccepted(incarnated),
                        false,
                        ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                        ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                        IncarnationDataUtil.isUsingVesselTechnique(incarnated),
                        IncarnationDataUtil.resolveActiveVesselTechniqueForSync(incarnated),
                        IncarnationDataUtil.getTakeoverRemainingTicksForSync(incarnated),
                        incarnated.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                        IncarnationDataUtil.getAvailableShrineCount(incarnated),
                        IncarnationDataUtil.isInnateSeveranceReady(incarnated)
                ),
                incarnated.connection.connection,
                NetworkDirection.PLAY_TO_CLIENT
        );
        incarnated.sendSystemMessage(Component.literal("The vessel forcefully shoves your consciousness to the back.").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Restores a returning vessel when no possessing soul is online. The saved snapshot is used
     * when there is one; otherwise the saved-vessel fields from beginOfflinePossession are used.
     * The vessel then leaves spectator and all possession state is cleared.
     */
    private static void endOfflinePossessionWithoutIncarnated(ServerPlayer vessel) {
        // getOfflineSnapshot returns an empty compound when nothing is stored, which sends the
        // code to the field-based fallback.
        CompoundTag sharedSnapshot = getOfflineSnapshot(vessel.getServer(), vessel.getUUID());
        if (!sharedSnapshot.isEmpty()) {
            applySnapshotToPlayer(vessel, sharedSnapshot, true);
        } else {
            // The fallback restores items, total experience, food, linked health and the
            // last-known position; experience level and progress are not restored.
            CompoundTag saved = IncarnationDataUtil.getSavedVesselInventory(vessel);
            if (saved.contains("items", Tag.TAG_LIST)) {
                vessel.getInventory().load(saved.getList("items", Tag.TAG_COMPOUND).copy());
            }

            vessel.totalExperience = IncarnationDataUtil.getSavedVesselXp(vessel);
            vessel.getFoodData().setFoodLevel(IncarnationDataUtil.getSavedVesselFood(vessel));

            // 0 means no linked health is stored, and the vessel's current health stays.
            float linkedHealth = IncarnationDataUtil.getLinkedHealth(vessel);
            if (linkedHealth > 0.0f) {
                vessel.setHealth(Math.min(vessel.getMaxHealth(), Math.max(0.5f, linkedHealth)));
            }

            ResourceKey<Level> dim = IncarnationDataUtil.getOfflineLastKnownDimension(vessel);
            BlockPos pos = IncarnationDataUtil.getOfflineLastKnownPos(vessel);
            // In another dimension, the teleport happens only if that level exists; otherwise the
            // vessel stays where it logged in.
            if (!vessel.level().dimension().equals(dim) && vessel.getServer() != null) {
                if (vessel.getServer().getLevel(dim) != null) {
                    vessel.teleportTo(vessel.getServer().getLevel(dim), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, vessel.getYRot(), vessel.getXRot());
                }
            } else {
                vessel.teleportTo(vessel.serverLevel(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, vessel.getYRot(), vessel.getXRot());
            }
        }
        // Runs in both branches, leaving the vessel in survival with its own camera.
        vessel.setGameMode(GameType.SURVIVAL);
        vessel.setCamera(vessel);
        IncarnationDataUtil.resetOfflinePossessionState(vessel);
        clearOfflineSnapshot(vessel.getServer(), vessel.getUUID());
    }

    /**
     * Captures a player's body as a snapshot compound: inventory, experience, food, saturation,
     * health, position, dimension id and rotation.
     */
    private static CompoundTag captureBodySnapshot(ServerPlayer player) {
        CompoundTag snapshot = new CompoundTag();
        snapshot.put(SNAPSHOT_ITEMS, player.getInventory().save(new ListTag()));
        snapshot.putInt(SNAPSHOT_XP_TOTAL, player.totalExperience);
        snapshot.putInt(SNAPSHOT_XP_LEVEL, player.experienceLevel);
        snapshot.putFloat(SNAPSHOT_XP_PROGRESS, player.experienceProgress);
        snapshot.putInt(SNAPSHOT_FOOD, player.getFoodData().getFoodLevel());
        snapshot.putFloat(SNAPSHOT_SATURATION, player.getFoodData().getSaturationLevel());
        // Health is stored as at least 0.5, so a snapshot never holds a dead body.
        snapshot.putFloat(SNAPSHOT_HEALTH, Math.max(0.5f, player.getHealth()));
        snapshot.putDouble(SNAPSHOT_X, player.getX());
        snapshot.putDouble(SNAPSHOT_Y, player.getY());
        snapshot.putDouble(SNAPSHOT_Z, player.getZ());
        // The dimension is stored as its id string, which readSnapshotDimension turns back into a
        // level key.
        snapshot.putString(SNAPSHOT_DIM, player.level().dimension().location().toString());
        snapshot.putFloat(SNAPSHOT_YAW, player.getYRot());
        snapshot.putFloat(SNAPSHOT_PITCH, player.getXRot());
        return snapshot;
    }

    /**
     * Puts only the item list into a fresh compound, under the same "items" key that
     * endOfflinePossessionWithoutIncarnated reads from the saved inventory.
     */
    private static CompoundTag toSavedInventoryTag(CompoundTag snapshot) {
        CompoundTag tag = new CompoundTag();
        tag.put(SNAPSHOT_ITEMS, snapshot.getList(SNAPSHOT_ITEMS, Tag.TAG_COMPOUND).copy());
        return tag;
    }

    /**
     * Writes a snapshot back onto a player. Each field is applied only when it is present with the
     * expected tag type, so a partial snapshot leaves the other values unchanged. The position is
     * applied only when asked.
     */
    private static void applySnapshotToPlayer(ServerPlayer player, CompoundTag snapshot, boolean applyPosition) {
        // Inventory.load clears the inventory before reading, so the items are replaced, not added
        // to.
        if (snapshot.contains(SNAPSHOT_ITEMS, Tag.TAG_LIST)) {
            player.getInventory().load(snapshot.getList(SNAPSHOT_ITEMS, Tag.TAG_COMPOUND).copy());
        }
        if (snapshot.contains(SNAPSHOT_XP_TOTAL, Tag.TAG_INT)) {
            player.totalExperience = snapshot.getInt(SNAPSHOT_XP_TOTAL);
        }
        if (snapshot.contains(SNAPSHOT_XP_LEVEL, Tag.TAG_INT)) {
            player.experienceLevel = snapshot.getInt(SNAPSHOT_XP_LEVEL);
        }
        if (snapshot.contains(SNAPSHOT_XP_PROGRESS, Tag.TAG_FLOAT)) {
            player.experienceProgress = snapshot.getFloat(SNAPSHOT_XP_PROGRESS);
        }
        if (snapshot.contains(SNAPSHOT_FOOD, Tag.TAG_INT)) {
            player.getFoodData().setFoodLevel(snapshot.getInt(SNAPSHOT_FOOD));
        }
        if (snapshot.contains(SNAPSHOT_SATURATION, Tag.TAG_FLOAT)) {
            player.getFoodData().setSaturation(snapshot.getFloat(SNAPSHOT_SATURATION));
        }
        // Clamped to [0.5, the player's max], so a body saved with more max health than the
        // receiver has is capped.
        if (snapshot.contains(SNAPSHOT_HEALTH, Tag.TAG_FLOAT)) {
            player.setHealth(Math.min(player.getMaxHealth(), Math.max(0.5f, snapshot.getFloat(SNAPSHOT_HEALTH))));
        }

        // Missing coordinates or rotation fall back to the player's current values, and a missing
        // level falls back to its current level.
        if (applyPosition && player.getServer() != null) {
            ResourceKey<Level> dimension = readSnapshotDimension(player.getServer(), snapshot);
            ServerLevel level = player.getServer().getLevel(dimension);
            if (level == null) {
                level = player.serverLevel();
            }
            double x = snapshot.contains(SNAPSHOT_X, Tag.TAG_DOUBLE) ? snapshot.getDouble(SNAPSHOT_X) : player.getX();
            double y = snapshot.contains(SNAPSHOT_Y, Tag.TAG_DOUBLE) ? snapshot.getDouble(SNAPSHOT_Y) : player.getY();
            double z = snapshot.contains(SNAPSHOT_Z, Tag.TAG_DOUBLE) ? snapshot.getDouble(SNAPSHOT_Z) : player.getZ();
            float yaw = snapshot.contains(SNAPSHOT_YAW, Tag.TAG_FLOAT) ? snapshot.getFloat(SNAPSHOT_YAW) : player.getYRot();
            float pitch = snapshot.contains(SNAPSHOT_PITCH, Tag.TAG_FLOAT) ? snapshot.getFloat(SNAPSHOT_PITCH) : player.getXRot();
            player.teleportTo(level, x, y, z, yaw, pitch);
        }
    }

    /**
     * Turns a snapshot's dimension string into a level key, falling back to the overworld when the
     * field is missing or that level is not loaded.
     */
    private static ResourceKey<Level> readSnapshotDimension(MinecraftServer server, CompoundTag snapshot) {
        if (snapshot.contains(SNAPSHOT_DIM, Tag.TAG_STRING)) {
            ResourceLocation id = new ResourceLocation(snapshot.getString(SNAPSHOT_DIM));
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            if (server.getLevel(key) != null) {
                return key;
            }
        }
        return Level.OVERWORLD;
    }

    /**
     * Fetches the one snapshot store from overworld data storage. It is read from disk through
     * load on first use, or created empty when no saved file exists.
     */
    private static OfflinePossessionSnapshotData offlineSnapshotData(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                OfflinePossessionSnapshotData::load,
                OfflinePossessionSnapshotData::new,
                OFFLINE_SNAPSHOT_DATA_KEY
        );
    }

    /**
     * Null server or UUID counts as having no snapshot.
     */
    private static boolean hasOfflineSnapshot(MinecraftServer server, UUID vesselUUID) {
        return server != null && vesselUUID != null && offlineSnapshotData(server).has(vesselUUID);
    }

    /**
     * Always returns a compound, empty when there is nothing to read; the stored copy is never
     * handed out directly.
     */
    private static CompoundTag getOfflineSnapshot(MinecraftServer server, UUID vesselUUID) {
        return server == null || vesselUUID == null
                ? new CompoundTag()
                : offlineSnapshotData(server).get(vesselUUID);
    }

    /**
     * Null or empty snapshots are ignored, so saving can never replace a stored body with nothing.
     */
    private static void saveOfflineSnapshot(MinecraftServer server, UUID vesselUUID, CompoundTag snapshot) {
        if (server == null || vesselUUID == null || snapshot == null || snapshot.isEmpty()) {
            return;
        }
        offlineSnapshotData(server).put(vesselUUID, snapshot);
    }

    /**
     * Removing a UUID that has no snapshot changes nothing, but the store is still marked dirty.
     */
    private static void clearOfflineSnapshot(MinecraftServer server, UUID vesselUUID) {
        if (server == null || vesselUUID == null) {
            return;
        }
        offlineSnapshotData(server).remove(vesselUUID);
    }

    /**
     * Makes the vessel and its soul share one health value. The source is the soul's health while
     * it controls the vessel and the vessel's health otherwise; both players are set to it within
     * their own limits, and the lower result is stored as the linked health.
     */
    private static void synchronizeLinkedHealth(ServerPlayer vessel, ServerPlayer incarnated) {
        boolean takeoverActive = IncarnationDataUtil.isBeingControlled(vessel)
                && incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel));
        // Example: during a takeover with the soul at 30 health, a vessel max of 20 and a soul max
        // of 40, the vessel is set to 20, the soul stays at 30, and 20 is stored.
        float sourceHealth = takeoverActive ? incarnated.getHealth() : vessel.getHealth();
        float storedVessel = IncarnationDataUtil.getLinkedHealth(vessel);
        float storedIncarnated = IncarnationDataUtil.getLinkedHealth(incarnated);

        // A source at 0 or below, such as a player in its death tick, is replaced by the larger
        // stored linked value.
        float shared = sourceHealth > 0.0f ? sourceHealth : Math.max(storedVessel, storedIncarnated);
        // With nothing positive stored either, the lower current health is used, floored at 0.5.
        if (shared <= 0.0f) {
            shared = Math.max(0.5f, Math.min(vessel.getHealth(), incarnated.getHealth()));
        }

        // Each side is clamped to [0.5, its own max], so both stay alive even when shared is tiny.
        float vesselHealth = Math.min(vessel.getMaxHealth(), Math.max(0.5f, shared));
        float incarnatedHealth = Math.min(incarnated.getMaxHealth(), Math.max(0.5f, shared));
        // The 0.01 tolerance stops setHealth being called when the values already match apart from
        // rounding.
        if (Math.abs(vessel.getHealth() - vesselHealth) > 0.01f) {
            vessel.setHealth(vesselHealth);
        }
        if (Math.abs(incarnated.getHealth() - incarnatedHealth) > 0.01f) {
            incarnated.setHealth(incarnatedHealth);
        }

        // The stored value is the lower of the two resulting healths, so one player's higher max
        // never raises it.
        float persisted = Math.max(0.5f, Math.min(vessel.getHealth(), incarnated.getHealth()));
        IncarnationDataUtil.setLinkedHealth(vessel, persisted);
        IncarnationDataUtil.setLinkedHealth(incarnated, persisted);
    }

    /**
     * Called every 10 ticks for linked souls. Energy above max is clamped, and while the soul
     * controls its vessel its experience is held at the fraction unlocked by consumed fragments.
     * The client is resynced only when something changed.
     */
    private static void clampLinkedIncarnatedEnergy(ServerPlayer incarnated) {
        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null || incarnated.getServer() == null) {
            return;
        }

        ISorcererData cap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return;
        }

        boolean dirty = false;
        double max = CapabilityCompat.getMaxEnergy(cap);
        // The 0.01 margin ignores rounding noise just above max; a max of 0 or below disables the
        // clamp.
        if (max > 0 && CapabilityCompat.getEnergy(cap) > max + 0.01) {
            CapabilityCompat.setEnergy(cap, max);
            dirty = true;
        }

        // The experience lock applies only while this soul holds an active takeover of its online
        // vessel.
        ServerPlayer vessel = incarnated.getServer().getPlayerList().getPlayer(vesselUUID);
        boolean takeoverActive = vessel != null
                && IncarnationDataUtil.isBeingControlled(vessel)
                && incarnated.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel));
        if (takeoverActive) {
            CompoundTag ownerData = incarnated.getPersistentData().getCompound("sorcery_age_incarnation");
            // Uses the stored fragment total, or otherwise the configured default. Either way it
            // is at least 1, so the ratio below never divides by zero.
            int totalFragments = ownerData.contains("stored_total_fragments")
                    ? Math.max(1, ownerData.getInt("stored_total_fragments"))
                    : Math.max(1, ConfigHolder.SERVER.defaultIncarnationFragments.get());
            int consumedFragments = IncarnationDataUtil.getConsumedFragments(vessel, incarnated);

            // Once every fragment is consumed, the lock stops and experience is left as it is.
            if (consumedFragments < totalFragments) {
                // The base is the stored total experience, or otherwise the current value read
                // from the capability.
                double baseExp = ownerData.contains("stored_total_exp")
                        ? ownerData.getFloat("stored_total_exp")
                        : radon.sorcery_age_incarnation.util.CapabilityCompat.getExperience(cap);
                // Example: a base of 1000 with 2 of 5 fragments consumed gives a ratio of 0.4 and
                // locked experience of 400; the ratio is clamped to [0, 1].
                double ratio = Math.min(1.0, Math.max(0.0, (double) consumedFragments / (double) totalFragments));
                double lockedExp = baseExp * ratio;
                double currentExp = radon.sorcery_age_incarnation.util.CapabilityCompat.getExperience(cap);
                if (Math.abs(currentExp - lockedExp) > 0.001) {
                    radon.sorcery_age_incarnation.util.CapabilityCompat.setExperience(cap, lockedExp);
                    dirty = true;
                }
            }
        }

        // A single sync covers both the energy and the experience change.
        if (dirty) {
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), incarnated);
        }
    }

    /**
     * A soul controlling its vessel that hits a player who passes HelperMethods.friendsCheck
     * against the vessel has the damage reduced by a random 0 to 25 percent.
     */
    private static void applyControlledIncarnateFriendPactReduction(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (event.getAmount() <= 0.0f) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer targetPlayer)) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        if (!IncarnationDataUtil.isIncarnatedSoul(attacker) || attacker.getServer() == null) {
            return;
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(attacker);
        if (vesselUUID == null) {
            return;
        }

        ServerPlayer vessel = attacker.getServer().getPlayerList().getPlayer(vesselUUID);
        if (vessel == null) {
            return;
        }
        if (!IncarnationDataUtil.isBeingControlled(vessel) || !attacker.getUUID().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            return;
        }
        // The friend check is done from the vessel's side, not the soul's, so the vessel's
        // friendships protect its friends.
        if (!HelperMethods.friendsCheck(vessel, targetPlayer)) {
            return;
        }

        // nextInt(26) gives 0 to 25 inclusive. Example: 10 damage with a roll of 20 becomes 10 ×
        // 0.8 = 8.
        float reductionPercent = attacker.getRandom().nextInt(26) / 100.0f;
        float reducedDamage = event.getAmount() * (1.0f - reductionPercent);
        event.setAmount(Math.max(0.0f, reducedDamage));
    }

    /**
     * Leash anchor for a spectating soul; the clamp uses only x and z, and y is used only when the
     * soul is sent back from another dimension.
     */
    private record PendingSpectatorLeash(double x, double y, double z, ResourceKey<Level> dimension) {
    }

    /**
     * Slows a possessing soul according to its horizontal distance from the offline anchor. It is
     * called once a second, and each 40-tick effect outlasts the next call, so the slowdown stays
     * on.
     */
    private static void applyOfflineLeash(ServerPlayer player) {
        net.minecraft.core.BlockPos anchor = IncarnationDataUtil.getOfflineAnchorPos(player);
        double dx = player.getX() - anchor.getX();
        double dz = player.getZ() - anchor.getZ();
        // Only horizontal distance counts; height never affects the tier.
        double dist = Math.sqrt(dx * dx + dz * dz);

        // The tiers go from the outside in: past 5000 gives Slowness IV plus Mining Fatigue II,
        // past 4950 gives III, past 4850 gives II, and past 4700 gives I. Example: 4900 blocks
        // gives amplifier 1, Slowness II.
        if (dist > 5000.0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 1, false, false, true));
        } else if (dist > 4950.0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false, true));
        } else if (dist > 4850.0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false, true));
        } else if (dist > 4700.0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, true));
        }
    }

    /**
     * The one SavedData record holding every vessel's offline body snapshot in a single compound,
     * keyed by the vessel UUID as a string. The game writes it to disk with the world after put or
     * remove marks it dirty.
     */
    private static final class OfflinePossessionSnapshotData extends SavedData {
        private static final String KEY_SNAPSHOTS = "snapshots";

        /**
         * Owned only by this instance; get returns copies and put stores copies, so callers never
         * share the compounds kept here.
         */
        private final CompoundTag snapshots = new CompoundTag();

        /**
         * Merges the saved compound into a fresh instance; a missing key merges an empty compound
         * and gives an empty store.
         */
        private static OfflinePossessionSnapshotData load(CompoundTag tag) {
            OfflinePossessionSnapshotData data = new OfflinePossessionSnapshotData();
            data.snapshots.merge(tag.getCompound(KEY_SNAPSHOTS));
            return data;
        }

        /**
         * Saves a copy of all snapshots under one key, the same key load reads.
         */
        @Override
        public CompoundTag save(CompoundTag tag) {
            tag.put(KEY_SNAPSHOTS, snapshots.copy());
            return tag;
        }

        private boolean has(UUID vesselUUID) {
            return vesselUUID != null && snapshots.contains(vesselUUID.toString(), Tag.TAG_COMPOUND);
        }

        /**
         * Returns a copy, or an empty compound when there is no entry or the entry has the wrong
         * type, so changes by callers never reach the stored snapshot.
         */
        private CompoundTag get(UUID vesselUUID) {
            if (!has(vesselUUID)) {
                return new CompoundTag();
            }
            return snapshots.getCompound(vesselUUID.toString()).copy();
        }

        /**
         * A second put for the same vessel replaces the earlier snapshot; setDirty makes the game
         * write the change when the world is saved.
         */
        private void put(UUID vesselUUID, CompoundTag snapshot) {
            if (vesselUUID == null) {
                return;
            }
            snapshots.put(vesselUUID.toString(), snapshot.copy());
            setDirty();
        }

        /**
         * setDirty is called even when there was no entry, which at worst causes one extra save.
         */
        private void remove(UUID vesselUUID) {
            if (vesselUUID == null) {
                return;
            }
            snapshots.remove(vesselUUID.toString());
            setDirty();
        }
    }
}
