/*
 * Stores and reads one player's incarnation, takeover, enchain, offline-possession, shrine,
 * fragment-anchor and innate-severance state in a single compound inside the player's persistent
 * data, which every accessor reaches through tag(). Most methods are getter and setter pairs. The
 * getters' defaults for a missing key (false, 0, null, -1 or Level.f_46428_) act as "not set", and
 * several setters remove the key on null or negative input so that default returns. A few methods
 * reach across players through the server player list, reading the vessel's tag to decide what the
 * controlling player sees. syncCoreIncarnationCapability pushes those values into the sorcerer
 * capability. Consumed-fragment counts live on the vessel under owner- and cycle-specific keys,
 * with cache copies on vessel and owner that are used when the primary key is absent or zero.
 */
package radon.sorcery_age_incarnation.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;

/**
 * All members are static and the constructor is private, so the class is never instantiated; every
 * method takes the player whose tag it reads or writes.
 */
public final class IncarnationDataUtil {
    /**
     * Name of the compound inside the player's persistent data that holds every key below.
     * syncCoreIncarnationCapability and isInnateSeveranceReady also read it directly, so renaming
     * it changes where all stored state is found.
     */
    private static final String ROOT = "sorcery_age_incarnation";
    private static final String KEY_INCARNATED = "incarnated_soul";
    private static final String KEY_VESSEL_UUID = "vessel_uuid";
    private static final String KEY_PENDING_TAKEOVER_UUID = "pending_takeover_uuid";
    private static final String KEY_BEING_CONTROLLED = "being_controlled";
    private static final String KEY_CONTROLLER_UUID = "controller_uuid";
    private static final String KEY_TAKEOVER_START_TICK = "takeover_start_tick";
    private static final String KEY_USE_VESSEL_TECHNIQUE = "use_vessel_technique";
    private static final String KEY_PENDING_ENCHAIN_UUID = "pending_enchain_uuid";
    private static final String KEY_ENCHAIN_PACT_ACCEPTED = "enchain_pact_accepted";
    private static final String KEY_ENCHAIN_ACTIVE = "enchain_active";
    private static final String KEY_ENCHAIN_START_TICK = "enchain_start_tick";
    private static final String KEY_ENCHAIN_COOLDOWN_UNTIL_TICK = "enchain_cooldown_until_tick";
    private static final String KEY_FORCED_TAKEOVER_COOLDOWN_UNTIL_TICK = "forced_takeover_cooldown_until_tick";
    private static final String KEY_NEAR_DEATH_TAKEOVER_COOLDOWN_UNTIL_TICK = "near_death_takeover_cooldown_until_tick";
    private static final String KEY_FORCED_TAKEOVER_ACTIVE = "forced_takeover_active";
    private static final String KEY_SHRINE_POSITIONS = "shrine_positions";

    /**
     * Keys written while a player possesses a vessel offline. resetOfflinePossessionState clears
     * only the counters, flags, disguise and technique among them, and leaves the anchor, the last
     * position and the saved vessel inventory, XP and food in place.
     */
    private static final String KEY_OFFLINE_POSSESSING = "offline_possessing";
    /**
     * Anchor coordinates are stored as doubles and are floored only when read back as a BlockPos.
     */
    private static final String KEY_OFFLINE_ANCHOR_X = "offline_anchor_x";
    private static final String KEY_OFFLINE_ANCHOR_Y = "offline_anchor_y";
    private static final String KEY_OFFLINE_ANCHOR_Z = "offline_anchor_z";
    private static final String KEY_OFFLINE_ANCHOR_DIM = "offline_anchor_dim";

    /**
     * The last-known position mirrors the anchor layout: double coordinates plus a dimension
     * string, with the same fallback to Level.f_46428_ when the dimension is absent.
     */
    private static final String KEY_OFFLINE_LAST_X = "offline_last_x";
    private static final String KEY_OFFLINE_LAST_Y = "offline_last_y";
    private static final String KEY_OFFLINE_LAST_Z = "offline_last_z";
    private static final String KEY_OFFLINE_LAST_DIM = "offline_last_dim";

    private static final String KEY_OFFLINE_VESSEL_INVENTORY = "offline_vessel_inventory";
    private static final String KEY_OFFLINE_VESSEL_XP = "offline_vessel_xp";
    private static final String KEY_OFFLINE_VESSEL_FOOD = "offline_vessel_food";
    private static final String KEY_OFFLINE_PLAYER_KILLS = "offline_player_kills";
    private static final String KEY_OFFLINE_MOB_KILLS = "offline_mob_kills";
    private static final String KEY_OFFLINE_BLOCKS_MINED = "offline_blocks_mined";
    private static final String KEY_OFFLINE_DIED = "offline_died";
    private static final String KEY_OFFLINE_DISGUISE_NAME = "offline_disguise_name";
    private static final String KEY_OFFLINE_DISGUISE_UUID = "offline_disguise_uuid";
    private static final String KEY_OFFLINE_VESSEL_TECHNIQUE = "offline_vessel_technique";
    private static final String KEY_PRE_LINK_SHRINE_RESTRICTION_ACTIVE = "pre_link_shrine_restriction_active";
    private static final String KEY_SELECTED_SHRINE_INDEX = "selected_shrine_index";
    private static final String KEY_FRAGMENT_ANCHORS = "fragment_anchors";
    private static final String KEY_RESONANCE_PINGS_ENABLED = "resonance_pings_enabled";
    private static final String KEY_LINKED_HEALTH = "linked_health";
    private static final String KEY_INNATE_SEVERANCE_ACTIVE = "innate_severance_active";
    private static final String KEY_INNATE_SEVERANCE_INSTANCE_ID = "innate_severance_instance_id";
    private static final String KEY_INNATE_SEVERANCE_OPPONENT_UUID = "innate_severance_opponent_uuid";
    private static final String KEY_INNATE_SEVERANCE_RETURN_X = "innate_severance_return_x";
    private static final String KEY_INNATE_SEVERANCE_RETURN_Y = "innate_severance_return_y";
    private static final String KEY_INNATE_SEVERANCE_RETURN_Z = "innate_severance_return_z";
    private static final String KEY_INNATE_SEVERANCE_RETURN_DIM = "innate_severance_return_dim";
    private static final String KEY_INNATE_SEVERANCE_RETURN_YAW = "innate_severance_return_yaw";
    private static final String KEY_INNATE_SEVERANCE_RETURN_PITCH = "innate_severance_return_pitch";
    private static final String KEY_INNATE_SEVERANCE_COOLDOWN_UNTIL_TICK = "innate_severance_cooldown_until_tick";
    private static final String KEY_INNATE_DOMAIN_TRAVEL_UNLOCKED = "innate_domain_travel_unlocked";
    private static final String KEY_INCARNATION_CYCLE = "incarnation_cycle";
    /**
     * Counter behind the test-fragment regen multiplier and output unlock; its setter never stores
     * a negative value.
     */
    private static final String KEY_TEST_FRAGMENT_CONSUMPTION_COUNT = "test_fragment_consumption_count";
    /**
     * Prefixed to a consumed key to form its cache key, so the cycle-free cache key reads
     * consumed_cache_consumed_<uuid> and the cycle-3 one ends in _3. clearConsumedProgressForOwner
     * matches on this prefix.
     */
    private static final String KEY_CONSUMED_CACHE_PREFIX = "consumed_cache_";

    /**
     * Fixed enchain length of 1200 ticks, one minute at the standard 20 ticks per second;
     * getTakeoverRemainingTicksForSync counts down from it.
     */
    private static final int ENCHAIN_DURATION_TICKS = 20 * 60;

    /**
     * Holds compounds from which the code reads x, z, index and placed. Shrine positions are
     * matched to these entries by x and z only, never by y.
     */
    private static final String KEY_PENDING_SHRINES = "pending_shrines";

    private IncarnationDataUtil() {
    }

    /**
     * Creates the root compound on first access, so even a pure getter writes an empty compound
     * into persistent data. Every accessor then works on that same stored compound, which the
     * platform saves with the player's persistent data.
     */
    public static CompoundTag tag(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(ROOT)) {
            root.m_128365_(ROOT, new CompoundTag());
        }
        return root.m_128469_(ROOT);
    }

    /**
     * A missing key reads as false, so a player never marked stays non-incarnated.
     */
    public static boolean isIncarnatedSoul(Player player) {
        return tag(player).m_128471_(KEY_INCARNATED);
    }

    /**
     * On the server this reads the stored count, clamped so that a negative stored value reads as
     * 0. On the client side of the level it returns ClientIncarnationState's value instead and
     * does not touch the tag.
     */
    public static int getTestFragmentConsumptionCount(Player player) {
        if (!player.m_9236_().f_46443_) {
            return Math.max(0, tag(player).m_128451_(KEY_TEST_FRAGMENT_CONSUMPTION_COUNT));
        }
        return ClientIncarnationState.getTestFragmentCount();
    }

    public static void setTestFragmentConsumptionCount(Player player, int count) {
        int safeCount = Math.max(0, count);
        tag(player).m_128405_(KEY_TEST_FRAGMENT_CONSUMPTION_COUNT, safeCount);
    }

    /**
     * Reads through the side-aware getter, so the increment starts from whichever count that side
     * sees. It then stores that count plus one (clamped by the setter) and returns it.
     */
    public static int incrementTestFragmentConsumptionCount(Player player) {
        int updated = getTestFragmentConsumptionCount(player) + 1;
        setTestFragmentConsumptionCount(player, updated);
        return updated;
    }

    /**
     * Zero consumptions give 1; otherwise the multiplier is five per consumption, so 1 gives 5 and
     * 3 gives 15.
     */
    public static int getTestFragmentRegenMultiplier(Player player) {
        int consumed = getTestFragmentConsumptionCount(player);
        return consumed <= 0 ? 1 : consumed * 5;
    }

    public static boolean hasTestFragmentOutputUnlock(Player player) {
        return getTestFragmentConsumptionCount(player) > 0;
    }

    public static void setIncarnatedSoul(Player player, boolean value) {
        tag(player).m_128379_(KEY_INCARNATED, value);
    }

    public static boolean hasInnateDomainTravelUnlocked(Player player) {
        CompoundTag t = tag(player);
        // Only a byte-typed value counts as an explicit flag. A stored false wins too, so
        // setInnateDomainTravelUnlocked(player, false) blocks the derivation below.
        if (t.m_128425_(KEY_INNATE_DOMAIN_TRAVEL_UNLOCKED, Tag.TAG_BYTE)) {
            return t.m_128471_(KEY_INNATE_DOMAIN_TRAVEL_UNLOCKED);
        }

        // No stored flag yet: derive it from existing incarnation data
        // (incarnated, a positive cycle, or stored fragments with an owner).
        boolean unlocked = t.m_128471_(KEY_INCARNATED)
            || (t.m_128425_(KEY_INCARNATION_CYCLE, Tag.TAG_LONG) && t.m_128454_(KEY_INCARNATION_CYCLE) > 0)
            || (t.m_128425_("stored_total_fragments", Tag.TAG_INT) && t.m_128451_("stored_total_fragments") > 0 && t.m_128403_("owner_uuid"));

        // Only a true result is persisted. A false result is recomputed on every call, so the
        // player unlocks as soon as any of the conditions becomes true.
        if (unlocked) {
            t.m_128379_(KEY_INNATE_DOMAIN_TRAVEL_UNLOCKED, true);
        }

        return unlocked;
    }

    public static void setInnateDomainTravelUnlocked(Player player, boolean unlocked) {
        tag(player).m_128379_(KEY_INNATE_DOMAIN_TRAVEL_UNLOCKED, unlocked);
    }

    /**
     * Presence is checked first, so a missing vessel reads as null rather than as a default UUID.
     */
    public static UUID getVesselUUID(Player player) {
        CompoundTag t = tag(player);
        return t.m_128403_(KEY_VESSEL_UUID) ? t.m_128342_(KEY_VESSEL_UUID) : null;
    }

    /**
     * Null removes the key so getVesselUUID returns null again; the other UUID setters in this
     * class follow the same pattern.
     */
    public static void setVesselUUID(Player player, UUID uuid) {
        CompoundTag t = tag(player);
        if (uuid == null) {
            t.m_128473_(KEY_VESSEL_UUID);
        } else {
            t.m_128362_(KEY_VESSEL_UUID, uuid);
        }
    }

    public static UUID getPendingTakeoverUUID(Player player) {
        CompoundTag t = tag(player);
        return t.m_128403_(KEY_PENDING_TAKEOVER_UUID) ? t.m_128342_(KEY_PENDING_TAKEOVER_UUID) : null;
    }

    public static void setPendingTakeoverUUID(Player player, UUID uuid) {
        CompoundTag t = tag(player);
        if (uuid == null) {
            t.m_128473_(KEY_PENDING_TAKEOVER_UUID);
        } else {
            t.m_128362_(KEY_PENDING_TAKEOVER_UUID, uuid);
        }
    }

    public static boolean isBeingControlled(Player player) {
        return tag(player).m_128471_(KEY_BEING_CONTROLLED);
    }

    public static void setBeingControlled(Player player, boolean value) {
        tag(player).m_128379_(KEY_BEING_CONTROLLED, value);
    }

    public static UUID getControllerUUID(Player player) {
        CompoundTag t = tag(player);
        return t.m_128403_(KEY_CONTROLLER_UUID) ? t.m_128342_(KEY_CONTROLLER_UUID) : null;
    }

    public static void setControllerUUID(Player player, UUID uuid) {
        CompoundTag t = tag(player);
        if (uuid == null) {
            t.m_128473_(KEY_CONTROLLER_UUID);
        } else {
            t.m_128362_(KEY_CONTROLLER_UUID, uuid);
        }
    }

    public static long getTakeoverStartTick(Player player) {
        return tag(player).m_128454_(KEY_TAKEOVER_START_TICK);
    }

    public static void setTakeoverStartTick(Player player, long tick) {
        tag(player).m_128356_(KEY_TAKEOVER_START_TICK, tick);
    }

    public static boolean isUsingVesselTechnique(Player player) {
        return tag(player).m_128471_(KEY_USE_VESSEL_TECHNIQUE);
    }

    public static void setUsingVesselTechnique(Player player, boolean value) {
        tag(player).m_128379_(KEY_USE_VESSEL_TECHNIQUE, value);
    }

    public static UUID getPendingEnchainUUID(Player player) {
        CompoundTag t = tag(player);
        return t.m_128403_(KEY_PENDING_ENCHAIN_UUID) ? t.m_128342_(KEY_PENDING_ENCHAIN_UUID) : null;
    }

    public static void setPendingEnchainUUID(Player player, UUID uuid) {
        CompoundTag t = tag(player);
        if (uuid == null) {
            t.m_128473_(KEY_PENDING_ENCHAIN_UUID);
        } else {
            t.m_128362_(KEY_PENDING_ENCHAIN_UUID, uuid);
        }
    }

    public static boolean isEnchainPactAccepted(Player player) {
        return tag(player).m_128471_(KEY_ENCHAIN_PACT_ACCEPTED);
    }

    public static void setEnchainPactAccepted(Player player, boolean value) {
        tag(player).m_128379_(KEY_ENCHAIN_PACT_ACCEPTED, value);
    }

    public static boolean isEnchainActive(Player player) {
        return tag(player).m_128471_(KEY_ENCHAIN_ACTIVE);
    }

    public static void setEnchainActive(Player player, boolean value) {
        tag(player).m_128379_(KEY_ENCHAIN_ACTIVE, value);
    }

    public static long getEnchainStartTick(Player player) {
        return tag(player).m_128454_(KEY_ENCHAIN_START_TICK);
    }

    public static void setEnchainStartTick(Player player, long tick) {
        tag(player).m_128356_(KEY_ENCHAIN_START_TICK, tick);
    }

    /**
     * Cooldowns are stored as absolute tick values and read 0 when never set.
     */
    public static long getEnchainCooldownUntilTick(Player player) {
        return tag(player).m_128454_(KEY_ENCHAIN_COOLDOWN_UNTIL_TICK);
    }

    public static void setEnchainCooldownUntilTick(Player player, long tick) {
        tag(player).m_128356_(KEY_ENCHAIN_COOLDOWN_UNTIL_TICK, tick);
    }

    public static long getForcedTakeoverCooldownUntilTick(Player player) {
        return tag(player).m_128454_(KEY_FORCED_TAKEOVER_COOLDOWN_UNTIL_TICK);
    }

    public static void setForcedTakeoverCooldownUntilTick(Player player, long tick) {
        tag(player).m_128356_(KEY_FORCED_TAKEOVER_COOLDOWN_UNTIL_TICK, tick);
    }

    public static long getNearDeathTakeoverCooldownUntilTick(Player player) {
        return tag(player).m_128454_(KEY_NEAR_DEATH_TAKEOVER_COOLDOWN_UNTIL_TICK);
    }

    public static void setNearDeathTakeoverCooldownUntilTick(Player player, long tick) {
        tag(player).m_128356_(KEY_NEAR_DEATH_TAKEOVER_COOLDOWN_UNTIL_TICK, tick);
    }

    public static boolean isForcedTakeoverActive(Player player) {
        return tag(player).m_128471_(KEY_FORCED_TAKEOVER_ACTIVE);
    }

    public static void setForcedTakeoverActive(Player player, boolean active) {
        tag(player).m_128379_(KEY_FORCED_TAKEOVER_ACTIVE, active);
    }

    public static boolean isOfflinePossessing(Player player) {
        return tag(player).m_128471_(KEY_OFFLINE_POSSESSING);
    }

    public static void setOfflinePossessing(Player player, boolean value) {
        tag(player).m_128379_(KEY_OFFLINE_POSSESSING, value);
    }

    /**
     * A null dimension leaves any previously stored dimension untouched rather than clearing it,
     * so the dimension getter can then return an earlier dimension with the new coordinates.
     */
    public static void setOfflineAnchor(Player player, double x, double y, double z, ResourceKey<Level> dimension) {
        CompoundTag t = tag(player);
        t.m_128347_(KEY_OFFLINE_ANCHOR_X, x);
        t.m_128347_(KEY_OFFLINE_ANCHOR_Y, y);
        t.m_128347_(KEY_OFFLINE_ANCHOR_Z, z);
        if (dimension != null) {
            t.m_128359_(KEY_OFFLINE_ANCHOR_DIM, dimension.m_135782_().toString());
        }
    }

    /**
     * Math.floor before the int cast rounds toward negative infinity: x = -0.5 gives -1, where a
     * plain cast would give 0. Missing coordinates read as 0.
     */
    public static BlockPos getOfflineAnchorPos(Player player) {
        CompoundTag t = tag(player);
        return new BlockPos(
                (int) Math.floor(t.m_128459_(KEY_OFFLINE_ANCHOR_X)),
                (int) Math.floor(t.m_128459_(KEY_OFFLINE_ANCHOR_Y)),
                (int) Math.floor(t.m_128459_(KEY_OFFLINE_ANCHOR_Z))
        );
    }

    /**
     * Without a stored dimension string this returns Level.f_46428_; otherwise the string is
     * parsed as a resource location and wrapped in a dimension-registry key.
     */
    public static ResourceKey<Level> getOfflineAnchorDimension(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_OFFLINE_ANCHOR_DIM, Tag.TAG_STRING)) {
            return Level.f_46428_;
        }

        return ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(t.m_128461_(KEY_OFFLINE_ANCHOR_DIM)));
    }

    /**
     * Same rule as setOfflineAnchor: a null dimension keeps whatever dimension was stored before.
     */
    public static void setOfflineLastKnownPosition(Player player, double x, double y, double z, ResourceKey<Level> dimension) {
        CompoundTag t = tag(player);
        t.m_128347_(KEY_OFFLINE_LAST_X, x);
        t.m_128347_(KEY_OFFLINE_LAST_Y, y);
        t.m_128347_(KEY_OFFLINE_LAST_Z, z);
        if (dimension != null) {
            t.m_128359_(KEY_OFFLINE_LAST_DIM, dimension.m_135782_().toString());
        }
    }

    public static BlockPos getOfflineLastKnownPos(Player player) {
        CompoundTag t = tag(player);
        return new BlockPos(
                (int) Math.floor(t.m_128459_(KEY_OFFLINE_LAST_X)),
                (int) Math.floor(t.m_128459_(KEY_OFFLINE_LAST_Y)),
                (int) Math.floor(t.m_128459_(KEY_OFFLINE_LAST_Z))
        );
    }

    public static ResourceKey<Level> getOfflineLastKnownDimension(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_OFFLINE_LAST_DIM, Tag.TAG_STRING)) {
            return Level.f_46428_;
        }

        return ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(t.m_128461_(KEY_OFFLINE_LAST_DIM)));
    }

    /**
     * The given compound is copied before storing, so later changes to the caller's compound do
     * not reach the saved data.
     */
    public static void setSavedVesselInventory(Player player, CompoundTag inventoryTag) {
        tag(player).m_128365_(KEY_OFFLINE_VESSEL_INVENTORY, inventoryTag.m_6426_());
    }

    /**
     * Returns a copy, or a new empty compound when nothing of compound type is stored, so callers
     * can modify the result without changing the saved data.
     */
    public static CompoundTag getSavedVesselInventory(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_OFFLINE_VESSEL_INVENTORY, Tag.TAG_COMPOUND)) {
            return new CompoundTag();
        }

        return t.m_128469_(KEY_OFFLINE_VESSEL_INVENTORY).m_6426_();
    }

    public static void setSavedVesselXp(Player player, int value) {
        tag(player).m_128405_(KEY_OFFLINE_VESSEL_XP, value);
    }

    public static int getSavedVesselXp(Player player) {
        return tag(player).m_128451_(KEY_OFFLINE_VESSEL_XP);
    }

    public static void setSavedVesselFood(Player player, int value) {
        tag(player).m_128405_(KEY_OFFLINE_VESSEL_FOOD, value);
    }

    public static int getSavedVesselFood(Player player) {
        return tag(player).m_128451_(KEY_OFFLINE_VESSEL_FOOD);
    }

    public static void setOfflinePlayerKills(Player player, int value) {
        tag(player).m_128405_(KEY_OFFLINE_PLAYER_KILLS, value);
    }

    public static int getOfflinePlayerKills(Player player) {
        return tag(player).m_128451_(KEY_OFFLINE_PLAYER_KILLS);
    }

    public static void setOfflineMobKills(Player player, int value) {
        tag(player).m_128405_(KEY_OFFLINE_MOB_KILLS, value);
    }

    public static int getOfflineMobKills(Player player) {
        return tag(player).m_128451_(KEY_OFFLINE_MOB_KILLS);
    }

    public static void setOfflineBlocksMined(Player player, int value) {
        tag(player).m_128405_(KEY_OFFLINE_BLOCKS_MINED, value);
    }

    public static int getOfflineBlocksMined(Player player) {
        return tag(player).m_128451_(KEY_OFFLINE_BLOCKS_MINED);
    }

    public static void setOfflineDied(Player player, boolean value) {
        tag(player).m_128379_(KEY_OFFLINE_DIED, value);
    }

    public static boolean getOfflineDied(Player player) {
        return tag(player).m_128471_(KEY_OFFLINE_DIED);
    }

    /**
     * The UUID and the name are set or removed independently, so passing null for both clears the
     * whole disguise.
     */
    public static void setOfflineDisguise(Player player, UUID vesselUUID, String vesselName) {
        CompoundTag t = tag(player);
        if (vesselUUID != null) {
            t.m_128362_(KEY_OFFLINE_DISGUISE_UUID, vesselUUID);
        } else {
            t.m_128473_(KEY_OFFLINE_DISGUISE_UUID);
        }

        if (vesselName != null) {
            t.m_128359_(KEY_OFFLINE_DISGUISE_NAME, vesselName);
        } else {
            t.m_128473_(KEY_OFFLINE_DISGUISE_NAME);
        }
    }

    public static UUID getOfflineDisguiseUUID(Player player) {
        CompoundTag t = tag(player);
        return t.m_128403_(KEY_OFFLINE_DISGUISE_UUID) ? t.m_128342_(KEY_OFFLINE_DISGUISE_UUID) : null;
    }

    /**
     * Unlike getOfflineDisguiseUUID, this does not check for presence, so a missing name yields
     * the tag's default string rather than null.
     */
    public static String getOfflineDisguiseName(Player player) {
        CompoundTag t = tag(player);
        return t.m_128461_(KEY_OFFLINE_DISGUISE_NAME);
    }

    /**
     * Stored by enum constant name; null removes the key.
     */
    public static void setOfflineVesselTechnique(Player player, CursedTechnique technique) {
        CompoundTag t = tag(player);
        if (technique == null) {
            t.m_128473_(KEY_OFFLINE_VESSEL_TECHNIQUE);
            return;
        }
        t.m_128359_(KEY_OFFLINE_VESSEL_TECHNIQUE, technique.name());
    }

    /**
     * A missing, non-string or blank value yields null. A name with no matching constant also
     * yields null instead of the IllegalArgumentException thrown by valueOf.
     */
    public static CursedTechnique getOfflineVesselTechnique(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_OFFLINE_VESSEL_TECHNIQUE, Tag.TAG_STRING)) {
            return null;
        }

        String techniqueName = t.m_128461_(KEY_OFFLINE_VESSEL_TECHNIQUE);
        if (techniqueName == null || techniqueName.isBlank()) {
            return null;
        }

        try {
            return CursedTechnique.valueOf(techniqueName);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns null unless the player is an incarnated soul with vessel-technique use switched on.
     * Otherwise it prefers the technique in the live vessel's capability. It falls back to the
     * offline-cached technique whenever offline possession is active, the server or vessel is
     * unavailable, or the vessel does not name this player as its controller.
     */
    public static CursedTechnique resolveActiveVesselTechniqueForSync(Player player) {
        if (!isUsingVesselTechnique(player) || !isIncarnatedSoul(player)) {
            return null;
        }

        CursedTechnique offlineCached = getOfflineVesselTechnique(player);
        if (isOfflinePossessing(player)) {
            return offlineCached;
        }

        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.m_20194_() == null) {
            return offlineCached;
        }

        UUID vesselUUID = getVesselUUID(player);
        if (vesselUUID == null) {
            return offlineCached;
        }

        ServerPlayer vessel = serverPlayer.m_20194_().m_6846_().m_11259_(vesselUUID);
        if (vessel == null) {
            return offlineCached;
        }

        // Both sides must agree: the vessel must be flagged as controlled, and its stored
        // controller must be this player. A vessel UUID on the owner that no longer matches a
        // confirmed link therefore cannot expose that vessel's technique.
        if (!isBeingControlled(vessel) || !player.m_20148_().equals(getControllerUUID(vessel))) {
            return offlineCached;
        }

        // A vessel without a sorcerer capability also falls back to the cached technique.
        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        return vesselCap != null ? vesselCap.getTechnique() : offlineCached;
    }

    /**
     * Returns 0 off the server. While enchain is active it counts down from
     * ENCHAIN_DURATION_TICKS. Otherwise it reports the takeover window from
     * TakeoverResponseC2SPacket.getMaxTakeoverTicks, measured from the vessel's start tick.
     */
    public static int getTakeoverRemainingTicksForSync(Player player) {
        if (!(player instanceof ServerPlayer incarnated) || incarnated.m_20194_() == null) {
            return 0;
        }

        if (isEnchainActive(incarnated)) {
            long enchainStartTick = getEnchainStartTick(incarnated);
            // A start tick of 0 counts as no time elapsed, and negative differences are clamped.
            // Example: start 1000 and game time 1500 give 500 elapsed and 700 remaining; start 0
            // gives the full 1200.
            long elapsed = enchainStartTick > 0L
                    ? Math.max(0L, incarnated.m_9236_().m_46467_() - enchainStartTick)
                    : 0L;
            long remaining = Math.max(0L, ENCHAIN_DURATION_TICKS - elapsed);
            // Narrows the long to an int, capped at Integer.MAX_VALUE so a large value cannot wrap
            // negative.
            return (int) Math.min(Integer.MAX_VALUE, remaining);
        }

        UUID vesselUUID = getVesselUUID(incarnated);
        if (vesselUUID == null) {
            return 0;
        }

        ServerPlayer vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
        if (vessel == null) {
            return 0;
        }

        // Same two-sided check as in resolveActiveVesselTechniqueForSync; a link the vessel does
        // not confirm reports no remaining time.
        if (!isBeingControlled(vessel) || !incarnated.m_20148_().equals(getControllerUUID(vessel))) {
            return 0;
        }

        // A non-positive maximum means there is no takeover window, and it is reported as 0.
        long maxTakeoverTicks = TakeoverResponseC2SPacket.getMaxTakeoverTicks(vessel, incarnated);
        if (maxTakeoverTicks <= 0L) {
            return 0;
        }

        // Elapsed time uses the vessel's level clock and the vessel's own start tick, because the
        // takeover state is stored on the vessel. Example: max 2400, start 5000 and now 5600 give
        // 1800 remaining.
        long elapsed = Math.max(0L, vessel.m_9236_().m_46467_() - getTakeoverStartTick(vessel));
        long remaining = Math.max(0L, maxTakeoverTicks - elapsed);
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * Copies the incarnation flags and fragment totals into the sorcerer capability. For a linked
     * incarnated soul it then scales experience and the max-energy share by consumed over total
     * fragments and clamps current energy. Does nothing if the capability is absent.
     */
    public static void syncCoreIncarnationCapability(ServerPlayer player) {
        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return;
        }

        boolean incarnatedSoul = isIncarnatedSoul(player);
        UUID vesselUUID = getVesselUUID(player);
        CapabilityCompat.setIncarnatedSoul(cap, incarnatedSoul);
        CapabilityCompat.setCoreEnchainPactAccepted(cap, isEnchainPactAccepted(player));
        // The vessel host is published only while the player is incarnated; otherwise it is
        // cleared, even if a vessel UUID is still stored.
        CapabilityCompat.setVesselHostUUID(cap, incarnatedSoul ? vesselUUID : null);

        // total slots, base max CE snapshot, base XP snapshot, consumed snapshot
        CompoundTag ownerIncarnation = player.getPersistentData().m_128469_(ROOT);
        // Total fragments is at least 1, whether stored or taken from the server config, which
        // keeps the ratio below from dividing by zero.
        int totalFragments = ownerIncarnation.m_128425_("stored_total_fragments", Tag.TAG_INT)
            ? Math.max(1, ownerIncarnation.m_128451_("stored_total_fragments"))
            : Math.max(1, ConfigHolder.SERVER.defaultIncarnationFragments.get());
        // The stored totals are read as floats and widened to double; without them, the
        // capability's current experience and max energy serve as the base.
        double baseExp = ownerIncarnation.m_128425_("stored_total_exp", Tag.TAG_FLOAT)
            ? ownerIncarnation.m_128457_("stored_total_exp")
            : CapabilityCompat.getExperience(cap);
        double baseMaxCe = ownerIncarnation.m_128425_("stored_total_max_ce", Tag.TAG_FLOAT)
            ? ownerIncarnation.m_128457_("stored_total_max_ce")
            : CapabilityCompat.getMaxEnergy(cap);
        int consumedFragments = 0;

        // With the vessel online, the live count is read from the vessel's tag and cached on the
        // owner. If that count is 0, or the vessel is offline, the owner's cached count for the
        // current cycle is used.
        if (incarnatedSoul && vesselUUID != null && player.m_20194_() != null) {
            ServerPlayer vessel = player.m_20194_().m_6846_().m_11259_(vesselUUID);
            if (vessel != null) {
                consumedFragments = getConsumedFragments(vessel, player);
                setCachedConsumedFragments(player, player.m_20148_(), getIncarnationCycle(player), consumedFragments);
            }
            if (consumedFragments <= 0) {
                consumedFragments = getCachedConsumedFragments(player, player.m_20148_(), getIncarnationCycle(player));
            }
        }

        CapabilityCompat.setFragmentCount(cap, totalFragments);
        CapabilityCompat.setIncarnationBaseExperience(cap, baseExp);
        CapabilityCompat.setIncarnationBaseMaxEnergy(cap, baseMaxCe);
        CapabilityCompat.setIncarnationConsumedFragments(cap, consumedFragments);

        // Keep the shared CE pool bounded by the exact consumed-slot allocation.
        if (incarnatedSoul && vesselUUID != null) {
            // The ratio is consumed over total, clamped to 0..1. Example: 1 of 4 fragments gives
            // 0.25, so a base max of 1000 caps energy at 250 and a base experience of 800 becomes
            // 200. 5 of 4 still gives 1.0.
            double ratio = Math.min(1.0D, Math.max(0.0D, (double) consumedFragments / (double) totalFragments));
            double scaledMaxCe = baseMaxCe * ratio;
            double scaledExp = baseExp * ratio;

            double currentEnergy = CapabilityCompat.getEnergy(cap);
            if (currentEnergy > scaledMaxCe) {
                CapabilityCompat.setEnergy(cap, scaledMaxCe);
            }

            // Experience is overwritten outright, not just capped, so it follows the consumed
            // share on every sync.
            CapabilityCompat.setExperience(cap, scaledExp);
        }

        // This final clamp against the capability's own max energy runs for every player, linked
        // or not; a max of 0 or less skips it.
        double currentEnergy = CapabilityCompat.getEnergy(cap);
        double maxEnergy = CapabilityCompat.getMaxEnergy(cap);
        if (maxEnergy > 0.0D && currentEnergy > maxEnergy) {
            CapabilityCompat.setEnergy(cap, maxEnergy);
        }
    }

    /**
     * Clears the offline counters, the died flag, the disguise and the cached technique. The
     * anchor, last position and saved vessel inventory, XP and food stay stored.
     */
    public static void resetOfflinePossessionState(Player player) {
        setOfflinePossessing(player, false);
        setOfflinePlayerKills(player, 0);
        setOfflineMobKills(player, 0);
        setOfflineBlocksMined(player, 0);
        setOfflineDied(player, false);
        setOfflineDisguise(player, null, null);
        setOfflineVesselTechnique(player, null);
    }

    /**
     * Replaces the whole stored list. Each position becomes a compound of integer x, y and z in
     * list order, and that order is the slot order used by the selected index.
     */
    public static void setShrinePositions(Player player, List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", pos.m_123341_());
            entry.m_128405_("y", pos.m_123342_());
            entry.m_128405_("z", pos.m_123343_());
            list.add(entry);
        }
        tag(player).m_128365_(KEY_SHRINE_POSITIONS, list);
    }

    /**
     * Returns a new mutable list, empty when nothing is stored; an entry missing a coordinate
     * reads it as 0.
     */
    public static List<BlockPos> getShrinePositions(Player player) {
        List<BlockPos> positions = new ArrayList<>();
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_SHRINE_POSITIONS, Tag.TAG_LIST)) {
            return positions;
        }

        ListTag list = t.m_128437_(KEY_SHRINE_POSITIONS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            positions.add(new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")));
        }
        return positions;
    }

    /**
     * Shrine slots count only for an incarnated soul without a vessel; once a vessel is linked
     * this reports 0, even if positions remain stored.
     */
    public static int getAvailableShrineCount(Player player) {
        if (!isIncarnatedSoul(player) || getVesselUUID(player) != null) {
            return 0;
        }
        return getShrinePositions(player).size();
    }

    /**
     * Ready when the vessel has consumed at least the larger of the owner's and the vessel's
     * fragment totals. Example: owner total 3 and vessel total 5 give a requirement of 5, so 4
     * consumed gives false and 5 gives true.
     */
    public static boolean isInnateSeveranceReady(Player player) {
        if (!(player instanceof ServerPlayer incarnated) || !isIncarnatedSoul(player) || incarnated.m_20194_() == null) {
            return false;
        }

        UUID vesselUUID = getVesselUUID(incarnated);
        if (vesselUUID == null) {
            return false;
        }

        ServerPlayer vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
        if (vessel == null) {
            return false;
        }

        CompoundTag ownerData = incarnated.getPersistentData().m_128469_(ROOT);
        // If the vessel has no root compound, this yields an empty compound, so the vessel total
        // falls back to the owner's.
        CompoundTag vesselData = vessel.getPersistentData().m_128469_(ROOT);

        int ownerTotal = ownerData.m_128425_("stored_total_fragments", Tag.TAG_INT)
                ? Math.max(1, ownerData.m_128451_("stored_total_fragments"))
                : Math.max(1, ConfigHolder.SERVER.defaultIncarnationFragments.get());
        int vesselTotal = vesselData.m_128425_("stored_total_fragments", Tag.TAG_INT)
                ? Math.max(1, vesselData.m_128451_("stored_total_fragments"))
                : ownerTotal;

        int required = Math.max(ownerTotal, vesselTotal);
        // This read also refreshes the owner's cached consumed count.
        int consumed = getConsumedFragments(vessel, incarnated);
        return required > 0 && consumed >= required;
    }

    /**
     * Removes only the first position equal to pos; the list is written back even when nothing
     * matched.
     */
    public static void removeShrinePosition(Player player, BlockPos pos) {
        List<BlockPos> positions = getShrinePositions(player);
        positions.remove(pos);
        setShrinePositions(player, positions);
    }

    public static boolean isPreLinkShrineRestrictionActive(Player player) {
        return tag(player).m_128471_(KEY_PRE_LINK_SHRINE_RESTRICTION_ACTIVE);
    }

    public static void setPreLinkShrineRestrictionActive(Player player, boolean active) {
        tag(player).m_128379_(KEY_PRE_LINK_SHRINE_RESTRICTION_ACTIVE, active);
    }

    /**
     * -1 means no selection. The setter removes the key for any negative index, so -1 round-trips.
     */
    public static int getSelectedShrineIndex(Player player) {
        return tag(player).m_128425_(KEY_SELECTED_SHRINE_INDEX, Tag.TAG_INT)
            ? tag(player).m_128451_(KEY_SELECTED_SHRINE_INDEX)
            : -1;
    }

    public static void setSelectedShrineIndex(Player player, int index) {
        if (index < 0) {
            tag(player).m_128473_(KEY_SELECTED_SHRINE_INDEX);
            return;
        }
        tag(player).m_128405_(KEY_SELECTED_SHRINE_INDEX, index);
    }

    /**
     * Maps a 0-based shrine slot to a 1-based fragment index. A pending entry with the slot's x
     * and z and a positive index wins; otherwise slot order decides. Example: slot 1 whose
     * position matches a pending entry with index 4 returns 4; with no match it returns 2.
     */
    public static int getFragmentIndexForSelectedSlot(Player player, int selectedIndex) {
        if (player == null || selectedIndex < 0) {
            return -1;
        }

        List<BlockPos> positions = getShrinePositions(player);
        if (selectedIndex >= positions.size()) {
            return -1;
        }

        BlockPos slotPos = positions.get(selectedIndex);
        ListTag pendingList = getPendingShrines(player);

        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag entry = pendingList.m_128728_(i);
            if (entry.m_128451_("x") == slotPos.m_123341_()
                && entry.m_128451_("z") == slotPos.m_123343_()
                && entry.m_128425_("index", Tag.TAG_INT)) {
                int fragmentIndex = entry.m_128451_("index");
                if (fragmentIndex > 0) {
                    return fragmentIndex;
                }
            }
        }

        return selectedIndex + 1;
    }

    /**
     * Finds the first pending entry with this index, then returns the stored shrine position with
     * the same x and z, so the shrine's real Y is used. If no shrine position matches, the pending
     * x and z are returned at Y 64. Returns null when no pending entry carries the index.
     */
    public static BlockPos getKnownFragmentAnchorPos(Player player, int fragmentIndex) {
        if (player == null || fragmentIndex <= 0) {
            return null;
        }

        ListTag pendingList = getPendingShrines(player);
        // Integer.MIN_VALUE marks that no pending entry has been found yet.
        int targetX = Integer.MIN_VALUE;
        int targetZ = Integer.MIN_VALUE;
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag entry = pendingList.m_128728_(i);
            if (entry.m_128451_("index") != fragmentIndex) {
                continue;
            }
            targetX = entry.m_128451_("x");
            targetZ = entry.m_128451_("z");
            break;
        }

        if (targetX == Integer.MIN_VALUE) {
            return null;
        }

        List<BlockPos> positions = getShrinePositions(player);
        for (BlockPos pos : positions) {
            if (pos.m_123341_() == targetX && pos.m_123343_() == targetZ) {
                return pos;
            }
        }

        // No stored shrine position matches; fall back to the pending entry's horizontal position.
        return new BlockPos(targetX, 64, targetZ);
    }

    /**
     * Updates the first anchor entry with this index in place, or appends a new one, then writes
     * the list back. The write-back is what stores a newly created list when the key was absent.
     */
    public static void setStoredFragmentAnchor(Player player, int fragmentIndex, BlockPos pos, ResourceKey<Level> dimension) {
        if (player == null || fragmentIndex <= 0 || pos == null || dimension == null) {
            return;
        }

        // A missing list reads as a new empty list.
        ListTag anchors = tag(player).m_128437_(KEY_FRAGMENT_ANCHORS, Tag.TAG_COMPOUND);
        CompoundTag target = null;
        for (int i = 0; i < anchors.size(); i++) {
            CompoundTag entry = anchors.m_128728_(i);
            if (entry.m_128451_("index") == fragmentIndex) {
                target = entry;
                break;
            }
        }

        if (target == null) {
            target = new CompoundTag();
            target.m_128405_("index", fragmentIndex);
            anchors.add(target);
        }

        target.m_128405_("x", pos.m_123341_());
        target.m_128405_("y", pos.m_123342_());
        target.m_128405_("z", pos.m_123343_());
        target.m_128359_("dim", dimension.m_135782_().toString());
        tag(player).m_128365_(KEY_FRAGMENT_ANCHORS, anchors);
    }

    /**
     * The exact 1-based index is tried first, then, for fragment 1 only, index 0: every writer
     * stores 1-based, so index minus one of any other fragment is another fragment's anchor.
     */
    public static BlockPos getStoredFragmentAnchorPos(Player player, int fragmentIndex) {
        if (player == null || fragmentIndex <= 0) {
            return null;
        }

        ListTag anchors = tag(player).m_128437_(KEY_FRAGMENT_ANCHORS, Tag.TAG_COMPOUND);
        for (int i = 0; i < anchors.size(); i++) {
            CompoundTag entry = anchors.m_128728_(i);
            if (entry.m_128451_("index") == fragmentIndex) {
                return new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            }
        }

        // Fall back to an entry stored under index 0, which can only mean fragment 1.
        int legacyIndex = fragmentIndex - 1;
        for (int i = 0; i < anchors.size(); i++) {
            CompoundTag entry = anchors.m_128728_(i);
            if (legacyIndex == 0 && entry.m_128451_("index") == legacyIndex) {
                return new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            }
        }

        return null;
    }

    /**
     * Only entries that carry a dimension string match, so an anchor found by
     * getStoredFragmentAnchorPos can still yield null here.
     */
    public static ResourceKey<Level> getStoredFragmentAnchorDimension(Player player, int fragmentIndex) {
        if (player == null || fragmentIndex <= 0) {
            return null;
        }

        ListTag anchors = tag(player).m_128437_(KEY_FRAGMENT_ANCHORS, Tag.TAG_COMPOUND);
        for (int i = 0; i < anchors.size(); i++) {
            CompoundTag entry = anchors.m_128728_(i);
            if (entry.m_128451_("index") == fragmentIndex && entry.m_128425_("dim", Tag.TAG_STRING)) {
                return ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(entry.m_128461_("dim")));
            }
        }

        // Fall back to an entry stored under index 0, which can only mean fragment 1.
        int legacyIndex = fragmentIndex - 1;
        for (int i = 0; i < anchors.size(); i++) {
            CompoundTag entry = anchors.m_128728_(i);
            if (legacyIndex == 0 && entry.m_128451_("index") == legacyIndex && entry.m_128425_("dim", Tag.TAG_STRING)) {
                return ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(entry.m_128461_("dim")));
            }
        }

        return null;
    }

    /**
     * Removes at most one entry under the exact index and, for fragment 1, one under index 0. The
     * list is written back only if something was removed.
     */
    public static void clearStoredFragmentAnchor(Player player, int fragmentIndex) {
        if (player == null || fragmentIndex <= 0) {
            return;
        }

        ListTag anchors = tag(player).m_128437_(KEY_FRAGMENT_ANCHORS, Tag.TAG_COMPOUND);
        boolean removed = false;
        for (int i = 0; i < anchors.size(); i++) {
            if (anchors.m_128728_(i).m_128451_("index") == fragmentIndex) {
                anchors.remove(i);
                removed = true;
                break;
            }
        }

        // Also remove an entry stored under index 0, which can only mean fragment 1; any other
        // index minus one is another fragment's 1-based anchor.
        int legacyIndex = fragmentIndex - 1;
        for (int i = 0; i < anchors.size(); i++) {
            if (legacyIndex == 0 && anchors.m_128728_(i).m_128451_("index") == legacyIndex) {
                anchors.remove(i);
                removed = true;
                break;
            }
        }

        if (removed) {
            tag(player).m_128365_(KEY_FRAGMENT_ANCHORS, anchors);
        }
    }

    /**
     * Defaults to enabled when no flag is stored, unlike the other boolean flags here, which
     * default to false.
     */
    public static boolean isResonancePingsEnabled(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_RESONANCE_PINGS_ENABLED, Tag.TAG_BYTE)) {
            return true;
        }
        return t.m_128471_(KEY_RESONANCE_PINGS_ENABLED);
    }

    public static void setResonancePingsEnabled(Player player, boolean enabled) {
        tag(player).m_128379_(KEY_RESONANCE_PINGS_ENABLED, enabled);
    }

    /**
     * -1 means no linked health is stored. The setter removes the key for zero, negative or NaN
     * health, so this value returns.
     */
    public static float getLinkedHealth(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_LINKED_HEALTH, Tag.TAG_FLOAT)) {
            return -1.0F;
        }
        return t.m_128457_(KEY_LINKED_HEALTH);
    }

    public static void setLinkedHealth(Player player, float health) {
        CompoundTag t = tag(player);
        if (health <= 0.0F || Float.isNaN(health)) {
            t.m_128473_(KEY_LINKED_HEALTH);
            return;
        }
        t.m_128350_(KEY_LINKED_HEALTH, health);
    }

    public static boolean isInnateSeveranceActive(Player player) {
        return tag(player).m_128471_(KEY_INNATE_SEVERANCE_ACTIVE);
    }

    public static void setInnateSeveranceActive(Player player, boolean active) {
        tag(player).m_128379_(KEY_INNATE_SEVERANCE_ACTIVE, active);
    }

    /**
     * -1 means no instance; a negative id passed to the setter removes the key.
     */
    public static int getInnateSeveranceInstanceId(Player player) {
        CompoundTag t = tag(player);
        return t.m_128425_(KEY_INNATE_SEVERANCE_INSTANCE_ID, Tag.TAG_INT)
            ? t.m_128451_(KEY_INNATE_SEVERANCE_INSTANCE_ID)
            : -1;
    }

    public static void setInnateSeveranceInstanceId(Player player, int instanceId) {
        CompoundTag t = tag(player);
        if (instanceId < 0) {
            t.m_128473_(KEY_INNATE_SEVERANCE_INSTANCE_ID);
            return;
        }
        t.m_128405_(KEY_INNATE_SEVERANCE_INSTANCE_ID, instanceId);
    }

    public static UUID getInnateSeveranceOpponentUUID(Player player) {
        CompoundTag t = tag(player);
        return t.m_128403_(KEY_INNATE_SEVERANCE_OPPONENT_UUID)
            ? t.m_128342_(KEY_INNATE_SEVERANCE_OPPONENT_UUID)
            : null;
    }

    public static void setInnateSeveranceOpponentUUID(Player player, UUID uuid) {
        CompoundTag t = tag(player);
        if (uuid == null) {
            t.m_128473_(KEY_INNATE_SEVERANCE_OPPONENT_UUID);
            return;
        }
        t.m_128362_(KEY_INNATE_SEVERANCE_OPPONENT_UUID, uuid);
    }

    /**
     * Stores position, facing and dimension together. A null dimension removes any stored one, so
     * the dimension getter falls back to Level.f_46428_.
     */
    public static void setInnateSeveranceReturnPoint(Player player, double x, double y, double z, ResourceKey<Level> dimension, float yRot, float xRot) {
        CompoundTag t = tag(player);
        t.m_128347_(KEY_INNATE_SEVERANCE_RETURN_X, x);
        t.m_128347_(KEY_INNATE_SEVERANCE_RETURN_Y, y);
        t.m_128347_(KEY_INNATE_SEVERANCE_RETURN_Z, z);
        t.m_128350_(KEY_INNATE_SEVERANCE_RETURN_YAW, yRot);
        t.m_128350_(KEY_INNATE_SEVERANCE_RETURN_PITCH, xRot);
        if (dimension != null) {
            t.m_128359_(KEY_INNATE_SEVERANCE_RETURN_DIM, dimension.m_135782_().toString());
        } else {
            t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_DIM);
        }
    }

    /**
     * Floors like the offline getters, and reads all zeros if no return point was stored.
     */
    public static BlockPos getInnateSeveranceReturnPos(Player player) {
        CompoundTag t = tag(player);
        return new BlockPos(
            (int) Math.floor(t.m_128459_(KEY_INNATE_SEVERANCE_RETURN_X)),
            (int) Math.floor(t.m_128459_(KEY_INNATE_SEVERANCE_RETURN_Y)),
            (int) Math.floor(t.m_128459_(KEY_INNATE_SEVERANCE_RETURN_Z))
        );
    }

    public static ResourceKey<Level> getInnateSeveranceReturnDimension(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_INNATE_SEVERANCE_RETURN_DIM, Tag.TAG_STRING)) {
            return Level.f_46428_;
        }

        return ResourceKey.m_135785_(
            net.minecraft.core.registries.Registries.f_256858_,
            new ResourceLocation(t.m_128461_(KEY_INNATE_SEVERANCE_RETURN_DIM))
        );
    }

    /**
     * A missing yaw or pitch reads as 0.
     */
    public static float getInnateSeveranceReturnYaw(Player player) {
        return tag(player).m_128457_(KEY_INNATE_SEVERANCE_RETURN_YAW);
    }

    public static float getInnateSeveranceReturnPitch(Player player) {
        return tag(player).m_128457_(KEY_INNATE_SEVERANCE_RETURN_PITCH);
    }

    public static void setInnateSeveranceCooldownUntilTick(Player player, long gameTick) {
        tag(player).m_128356_(KEY_INNATE_SEVERANCE_COOLDOWN_UNTIL_TICK, gameTick);
    }

    public static long getInnateSeveranceCooldownUntilTick(Player player) {
        return tag(player).m_128454_(KEY_INNATE_SEVERANCE_COOLDOWN_UNTIL_TICK);
    }

    /**
     * Clears every severance field except the cooldown tick, so a cooldown survives the end of a
     * severance.
     */
    public static void clearInnateSeveranceState(Player player) {
        CompoundTag t = tag(player);
        t.m_128473_(KEY_INNATE_SEVERANCE_ACTIVE);
        t.m_128473_(KEY_INNATE_SEVERANCE_INSTANCE_ID);
        t.m_128473_(KEY_INNATE_SEVERANCE_OPPONENT_UUID);
        t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_X);
        t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_Y);
        t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_Z);
        t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_DIM);
        t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_YAW);
        t.m_128473_(KEY_INNATE_SEVERANCE_RETURN_PITCH);
    }

    /**
     * Stores the list as given, replacing any existing pending entries.
     */
    public static void setPendingShrines(Player player, ListTag pendingList) {
        tag(player).m_128365_(KEY_PENDING_SHRINES, pendingList);
    }

    /**
     * Returns a copy, so a caller's changes are saved only if passed back through
     * setPendingShrines; returns an empty list when nothing is stored.
     */
    public static ListTag getPendingShrines(Player player) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_PENDING_SHRINES, Tag.TAG_LIST)) {
            return new ListTag();
        }
        return t.m_128437_(KEY_PENDING_SHRINES, Tag.TAG_COMPOUND).m_6426_();
    }

    /**
     * Flags only the first entry with this index. The change is made on the list read from the tag
     * with no write-back, so it relies on that list being the stored one. Nothing happens when no
     * list is stored.
     */
    public static void markShrinePlaced(Player player, int index) {
        CompoundTag t = tag(player);
        if (!t.m_128425_(KEY_PENDING_SHRINES, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = t.m_128437_(KEY_PENDING_SHRINES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128451_("index") == index) {
                entry.m_128379_("placed", true);
                break;
            }
        }
    }

    /** Set the Y of the shrine position that matches the pending entry with the given index. */
    public static void updateShrineY(Player player, int index, int y) {
        // Walks the shrine positions in order and looks for a pending entry with this index and
        // the same x and z. The first hit gets its Y replaced and the list saved; with no hit,
        // nothing is written.
        List<BlockPos> positions = getShrinePositions(player);
        for (int i = 0; i < positions.size(); i++) {
            BlockPos pos = positions.get(i);
            // Match by index from pending list
            CompoundTag t = tag(player);
            ListTag pendingList = t.m_128437_(KEY_PENDING_SHRINES, Tag.TAG_COMPOUND);
            for (int j = 0; j < pendingList.size(); j++) {
                CompoundTag entry = pendingList.m_128728_(j);
                if (entry.m_128451_("index") == index
                    && entry.m_128451_("x") == pos.m_123341_()
                    && entry.m_128451_("z") == pos.m_123343_()) {
                    // Only Y changes; x and z are kept, so the pending entry still matches this
                    // position afterwards.
                    positions.set(i, new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
                    setShrinePositions(player, positions);
                    return;
                }
            }
        }
    }

    /** Remove a shrine position and its pending entry matching the given index. */
    public static void consumeShrineByIndex(Player player, int index) {
        CompoundTag t = tag(player);
        // When a list is stored it is edited in place; otherwise a fresh empty list is used, and
        // the check below never stores it.
        ListTag pendingList = t.m_128425_(KEY_PENDING_SHRINES, Tag.TAG_LIST)
            ? t.m_128437_(KEY_PENDING_SHRINES, Tag.TAG_COMPOUND)
            : new ListTag();
        int targetX = Integer.MIN_VALUE;
        int targetZ = Integer.MIN_VALUE;
        boolean pendingMatched = false;

        // Remove from pending_shrines by index
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag entry = pendingList.m_128728_(i);
            if (entry.m_128451_("index") == index) {
                targetX = entry.m_128451_("x");
                targetZ = entry.m_128451_("z");
                pendingList.remove(i);
                pendingMatched = true;
                break;
            }
        }
        // Writes back only when a list was stored, so consuming never creates an empty pending
        // key.
        if (t.m_128425_(KEY_PENDING_SHRINES, Tag.TAG_LIST)) {
            t.m_128365_(KEY_PENDING_SHRINES, pendingList);
        }

        // Converts the 1-based fragment index into a 0-based slot. For example, index 3 becomes
        // slot 2. Index 0 or a negative index clamps to slot 0. A shrine found by x/z replaces it
        // with its own slot.
        int selectedZeroBased = Math.max(0, index - 1);
        // The fragment's stored anchor is cleared even when no pending entry or shrine position
        // matches.
        clearStoredFragmentAnchor(player, index);

        // Remove from shrine_positions (consumed shrine)
        List<BlockPos> positions = getShrinePositions(player);
        boolean removedPosition = false;

        // When a pending entry matched, the shrine at its x and z is removed. If the pending entry
        // matched but no shrine has those coordinates, no position is removed and the fallback
        // below is skipped.
        if (targetX != Integer.MIN_VALUE) {
            for (int i = 0; i < positions.size(); i++) {
                BlockPos pos = positions.get(i);
                if (pos.m_123341_() == targetX && pos.m_123343_() == targetZ) {
                    positions.remove(i);
                    removedPosition = true;
                    // The selection below shifts around the slot actually removed.
                    selectedZeroBased = i;
                    break;
                }
            }
        }

        // Fallback: if no pending position match was found, consume by selected slot index order.
        if (!removedPosition && !pendingMatched && selectedZeroBased >= 0 && selectedZeroBased < positions.size()) {
            positions.remove(selectedZeroBased);
            removedPosition = true;
        }
        // Written back even when nothing was removed.
        setShrinePositions(player, positions);

        // Keep active slot selection stable and never out-of-range after removal.
        int selectedIndex = getSelectedShrineIndex(player);
        // Example with slots A, B and C: with selection 2, removing B leaves size 2, so 2 falls to
        // the last branch and becomes 1, still on C. Selection 0 stays 0 when B is removed.
        // Selection 1 stays 1, which now points at C. No selection (-1) on a non-empty list
        // becomes 0.
        if (positions.isEmpty()) {
            setSelectedShrineIndex(player, -1);
        } else if (selectedIndex >= 0 && selectedIndex < positions.size()) {
            if (selectedIndex == selectedZeroBased && removedPosition) {
                setSelectedShrineIndex(player, Math.min(selectedIndex, positions.size() - 1));
            } else if (selectedIndex > selectedZeroBased && removedPosition) {
                setSelectedShrineIndex(player, selectedIndex - 1);
            }
        } else {
            // Clamps a selection that is absent or past the end into the remaining range.
            setSelectedShrineIndex(player, Math.min(Math.max(0, selectedIndex), positions.size() - 1));
        }
    }

    /**
     * Clears the owner's consumed progress on every online player, using the owner's current
     * cycle; players who are offline keep their keys.
     */
    public static void clearConsumedProgressForOwner(ServerPlayer incarnated) {
        if (incarnated == null || incarnated.m_20194_() == null) {
            return;
        }

        UUID ownerUUID = incarnated.m_20148_();
        for (ServerPlayer player : incarnated.m_20194_().m_6846_().m_11314_()) {
            clearConsumedProgressForOwner(player, ownerUUID, getIncarnationCycle(incarnated));
        }
    }

    /**
     * Cycle 0 still removes every cycle key through the prefix sweep in the three-argument
     * overload.
     */
    public static void clearConsumedProgressForOwner(Player player, UUID ownerUUID) {
        clearConsumedProgressForOwner(player, ownerUUID, 0L);
    }

    /**
     * Removes the cycle-free count, the given cycle's count and both cache keys directly, then
     * sweeps all remaining keys for this owner.
     */
    public static void clearConsumedProgressForOwner(Player player, UUID ownerUUID, long cycle) {
        if (player == null || ownerUUID == null) {
            return;
        }

        CompoundTag t = tag(player);
        String legacy = "consumed_" + ownerUUID;
        String cyclePrefix = legacy + "_";

        t.m_128473_(legacy);
        t.m_128473_(getConsumedKey(ownerUUID, cycle));
        t.m_128473_(getConsumedCacheKey(ownerUUID, cycle));
        t.m_128473_(getConsumedCacheKey(ownerUUID, 0L));

        // Remove every remaining cycle and cache key for this owner
        for (String key : List.copyOf(t.m_128431_())) {
            // cyclePrefix ends in an underscore, so consumed_<uuid>_<cycle> matches. The cache
            // prefix plus legacy matches both the cycle-free and the cycle cache keys for this
            // owner.
            if (key.startsWith(cyclePrefix) || key.startsWith(KEY_CONSUMED_CACHE_PREFIX + legacy)) {
                t.m_128473_(key);
            }
        }
    }

    /**
     * 0 means no cycle; the setter removes the key for zero or negative values.
     */
    public static long getIncarnationCycle(Player player) {
        CompoundTag t = tag(player);
        return t.m_128425_(KEY_INCARNATION_CYCLE, Tag.TAG_LONG) ? t.m_128454_(KEY_INCARNATION_CYCLE) : 0L;
    }

    public static void setIncarnationCycle(Player player, long cycle) {
        CompoundTag t = tag(player);
        if (cycle <= 0L) {
            t.m_128473_(KEY_INCARNATION_CYCLE);
            return;
        }
        t.m_128356_(KEY_INCARNATION_CYCLE, cycle);
    }

    /**
     * Example: cycle 0 gives consumed_<uuid>, and cycle 3 gives consumed_<uuid>_3.
     */
    public static String getConsumedKey(UUID ownerUUID, long cycle) {
        if (cycle > 0L) {
            return "consumed_" + ownerUUID + "_" + cycle;
        }
        return "consumed_" + ownerUUID;
    }

    /**
     * Reads the vessel's count for the owner's current cycle and caches the result on the owner,
     * so syncCoreIncarnationCapability has a value to fall back on while the vessel is offline.
     */
    public static int getConsumedFragments(Player vessel, Player owner) {
        if (vessel == null || owner == null) {
            return 0;
        }

        long cycle = getIncarnationCycle(owner);
        int consumed = getConsumedFragments(vessel, owner.m_20148_(), cycle);
        setCachedConsumedFragments(owner, owner.m_20148_(), cycle, consumed);
        return consumed;
    }

    /**
     * Order: the cycle key when the cycle is positive and present; otherwise the cycle-free key;
     * if that is 0 or missing, the vessel's cache. A positive result from a stored key is also
     * cached on the vessel. Example: cycle 2 with only consumed_<uuid> = 3 stored returns 3 and
     * caches it under the cycle-2 cache key.
     */
    public static int getConsumedFragments(Player vessel, UUID ownerUUID, long cycle) {
        if (vessel == null || ownerUUID == null) {
            return 0;
        }

        CompoundTag vesselTag = tag(vessel);
        String cycleKey = getConsumedKey(ownerUUID, cycle);
        if (cycle > 0L && vesselTag.m_128425_(cycleKey, Tag.TAG_INT)) {
            int consumed = Math.max(0, vesselTag.m_128451_(cycleKey));
            setCachedConsumedFragments(vessel, ownerUUID, cycle, consumed);
            return consumed;
        }

        String legacyKey = getConsumedKey(ownerUUID, 0L);
        int consumed = Math.max(0, vesselTag.m_128451_(legacyKey));
        if (consumed <= 0) {
            consumed = getCachedConsumedFragments(vessel, ownerUUID, cycle);
        } else {
            setCachedConsumedFragments(vessel, ownerUUID, cycle, consumed);
        }
        return consumed;
    }

    /**
     * Adds one to the count under the cycle's key, where a missing key reads as 0, and caps it at
     * totalFragments when that is positive. Example: stored 2 with total 3 gives 3; stored 3 with
     * total 3 stays 3; total 0 leaves it uncapped.
     */
    public static int incrementConsumedFragments(Player vessel, UUID ownerUUID, long cycle, int totalFragments) {
        if (vessel == null || ownerUUID == null) {
            return 0;
        }

        CompoundTag vesselTag = tag(vessel);
        String key = getConsumedKey(ownerUUID, cycle);
        int next = Math.max(0, vesselTag.m_128451_(key) + 1);
        if (totalFragments > 0) {
            next = Math.min(totalFragments, next);
        }
        vesselTag.m_128405_(key, next);

        // Cache the new count on the vessel as well.
        setCachedConsumedFragments(vessel, ownerUUID, cycle, next);

        // Mirror the count to the owner when online.
        if (vessel instanceof ServerPlayer vesselPlayer && vesselPlayer.m_20194_() != null) {
            // The owner is looked up among online players only, so an offline owner's cache is not
            // updated here.
            ServerPlayer owner = vesselPlayer.m_20194_().m_6846_().m_11259_(ownerUUID);
            if (owner != null) {
                setCachedConsumedFragments(owner, ownerUUID, cycle, next);
            }
        }

        return next;
    }

    private static String getConsumedCacheKey(UUID ownerUUID, long cycle) {
        return KEY_CONSUMED_CACHE_PREFIX + getConsumedKey(ownerUUID, cycle);
    }

    /**
     * Prefers the cycle's cache key when the cycle is positive and that key is present, otherwise
     * the cycle-free cache key; the result is never negative.
     */
    public static int getCachedConsumedFragments(Player player, UUID ownerUUID, long cycle) {
        if (player == null || ownerUUID == null) {
            return 0;
        }

        CompoundTag t = tag(player);
        String cycleKey = getConsumedCacheKey(ownerUUID, cycle);
        if (cycle > 0L && t.m_128425_(cycleKey, Tag.TAG_INT)) {
            return Math.max(0, t.m_128451_(cycleKey));
        }

        String legacyKey = getConsumedCacheKey(ownerUUID, 0L);
        return Math.max(0, t.m_128451_(legacyKey));
    }

    /**
     * Writes under the given cycle's cache key only; a negative count is stored as 0.
     */
    public static void setCachedConsumedFragments(Player player, UUID ownerUUID, long cycle, int consumed) {
        if (player == null || ownerUUID == null) {
            return;
        }

        CompoundTag t = tag(player);
        t.m_128405_(getConsumedCacheKey(ownerUUID, cycle), Math.max(0, consumed));
    }
}
