/*
 * Finds where an incarnated player's selected fragment item is, as a world position, and remembers
 * the answer per owner and slot for a short time. resolveSelectedFragmentAnchor checks the cache
 * and otherwise calls resolveNow, which tries four sources in order: an online player carrying the
 * matching item, a block entity holding it in chunks around players, the anchor last stored in the
 * incarnation data, and a known origin raised to the overworld surface. Each live hit is written
 * back through IncarnationDataUtil so later lookups can fall back to it. The cache is one static
 * concurrent map shared by every caller, and the two invalidate methods remove entries from it.
 */
package radon.sorcery_age_incarnation.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

import radon.jujutsu_kaisen.block.entity.DisplayCaseBlockEntity;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;

public final class FragmentAnchorResolver {
    /**
     * Half-width in chunks of the square scanned around each player: 8 gives 17 by 17 = 289 chunks
     * per player before repeats are skipped.
     */
    private static final int CONTAINER_SCAN_CHUNK_RADIUS = 8;
    /**
     * Lifetime of a cache entry in level ticks; an anchor resolved at tick 100 expires after tick
     * 120.
     */
    private static final long CACHE_TTL_TICKS = 20L;
    /**
     * Shared by all players and threads that call this class; entries are only put, replaced or
     * removed, never changed in place.
     */
    private static final Map<AnchorKey,CachedAnchor> CACHE = new ConcurrentHashMap<>();

    private FragmentAnchorResolver() {}

    /**
     * Drops the one cached anchor for this owner and slot; a null owner or negative slot is
     * ignored, since resolve never stores such a key.
     */
    public static void invalidateFragmentCache(UUID ownerUUID, int selectedIndex) {
        if (ownerUUID == null || selectedIndex < 0) {
            return;
        }

        CACHE.remove(new AnchorKey(ownerUUID, selectedIndex));
    }

    /**
     * Drops every cached slot of this owner by testing all keys, so the cost grows with the size
     * of the whole cache.
     */
    public static void invalidateOwnerCache(UUID ownerUUID) {
        if (ownerUUID == null) {
            return;
        }

        CACHE.keySet().removeIf(key -> ownerUUID.equals(key.ownerUUID()));
    }

    @Nullable
    public static FragmentAnchor resolveSelectedFragmentAnchor(ServerPlayer incarnated, int selectedIndex, boolean forceRefresh) {
        if (incarnated == null || selectedIndex < 0) {
            return null;
        }
        // With no server there is nothing to search, so the cache is neither read nor written.
        if (incarnated.m_20194_() == null) {
            return null;
        }

        AnchorKey key = new AnchorKey(incarnated.m_20148_(), selectedIndex);
        // Expiry is measured against the tick counter of the incarnated player's own level.
        long now = incarnated.m_284548_().m_46467_();
        // forceRefresh skips a still-valid entry, but the fresh result below still replaces it.
        if (!forceRefresh) {
            CachedAnchor cached = CACHE.get(key);
            // The check is inclusive: an entry expiring at 120 is still returned at tick 120.
            if (cached != null && cached.expiresAtTick() >= now) {
                return cached.anchor();
            }
        }

        FragmentAnchor resolved = resolveNow(incarnated, selectedIndex);
        // Failures are not cached; removing the key makes the next call search again instead of
        // returning an old anchor.
        if (resolved == null) {
            CACHE.remove(key);
            return null;
        }

        CACHE.put(key, new CachedAnchor(resolved, now + CACHE_TTL_TICKS));
        return resolved;
    }

    @Nullable
    private static FragmentAnchor resolveNow(ServerPlayer incarnated, int selectedIndex) {
        MinecraftServer server = incarnated.m_20194_();
        if (server == null) {
            return null;
        }

        UUID ownerUUID = incarnated.m_20148_();
        // Maps the selected slot to a fragment index; zero or below means there is nothing to look
        // for.
        int fragmentIndex = IncarnationDataUtil.getFragmentIndexForSelectedSlot(incarnated, selectedIndex);
        if (fragmentIndex <= 0) {
            return null;
        }

        // First source: the first player in the server list whose inventory holds a matching item.
        // That player's exact position is returned and also stored as the fallback anchor.
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            if (playerHasFragment(candidate, ownerUUID, fragmentIndex)) {
                FragmentAnchor anchor = new FragmentAnchor(candidate.m_284548_(), candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(), "player:" + candidate.m_36316_().getName());
                IncarnationDataUtil.setStoredFragmentAnchor(incarnated, fragmentIndex, BlockPos.m_274561_(anchor.x(), anchor.y(), anchor.z()), anchor.level().m_46472_());
                return anchor;
            }
        }

        // Second source: block entities near players, level by level in server order, where the
        // first hit wins. The anchor is the block's centre, one block above it.
        for (ServerLevel level : server.m_129785_()) {
            BlockPos found = scanLoadedContainersNearPlayers(level, ownerUUID, fragmentIndex);
            if (found != null) {
                IncarnationDataUtil.setStoredFragmentAnchor(incarnated, fragmentIndex, found, level.m_46472_());
                return new FragmentAnchor(level, found.m_123341_() + 0.5D, found.m_123342_() + 1.0D, found.m_123343_() + 0.5D, "container");
            }
        }

        // Third source: the anchor written by an earlier hit. Position and dimension must both be
        // present and the level must still exist; nothing new is stored here.
        BlockPos storedPos = IncarnationDataUtil.getStoredFragmentAnchorPos(incarnated, fragmentIndex);
        ResourceKey<Level> storedDim = IncarnationDataUtil.getStoredFragmentAnchorDimension(incarnated, fragmentIndex);
        if (storedPos != null && storedDim != null) {
            ServerLevel storedLevel = server.m_129880_(storedDim);
            if (storedLevel != null) {
                return new FragmentAnchor(storedLevel, storedPos.m_123341_() + 0.5D, storedPos.m_123342_() + 1.0D, storedPos.m_123343_() + 0.5D, "stored");
            }
        }

        // Last source: a known position, always treated as an overworld position.
        BlockPos knownPos = IncarnationDataUtil.getKnownFragmentAnchorPos(incarnated, fragmentIndex);
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (knownPos != null && overworld != null) {
            // Raises the point to one block above the world-surface heightmap unless it is already
            // higher: known Y 40 with surface 70 gives 71, and known Y 90 stays 90. Unlike the
            // other block-based anchors, Y gets no extra block afterwards.
            int safeY = Math.max(knownPos.m_123342_(), overworld.m_6924_(Heightmap.Types.WORLD_SURFACE, knownPos.m_123341_(), knownPos.m_123343_()) + 1);
            BlockPos safePos = new BlockPos(knownPos.m_123341_(), safeY, knownPos.m_123343_());
            // Stored so that a later failed live search returns it through the stored branch,
            // which reports it one block higher.
            IncarnationDataUtil.setStoredFragmentAnchor(incarnated, fragmentIndex, safePos, overworld.m_46472_());
            return new FragmentAnchor(overworld, safePos.m_123341_() + 0.5D, safePos.m_123342_(), safePos.m_123343_() + 0.5D, "known-origin");
        }

        return null;
    }

    @Nullable
    private static BlockPos scanLoadedContainersNearPlayers(ServerLevel level, UUID ownerUUID, int fragmentIndex) {
        MinecraftServer server = level.m_7654_();
        // Packed chunk coordinates already tried, so the overlapping squares of nearby players are
        // scanned only once.
        Set<Long> visitedChunks = new HashSet<>();

        for (ServerPlayer observer : server.m_6846_().m_11314_()) {
            if (observer.m_284548_() != level) {
                continue;
            }

            ChunkPos center = observer.m_146902_();
            for (int dx = -CONTAINER_SCAN_CHUNK_RADIUS; dx <= CONTAINER_SCAN_CHUNK_RADIUS; dx++) {
                for (int dz = -CONTAINER_SCAN_CHUNK_RADIUS; dz <= CONTAINER_SCAN_CHUNK_RADIUS; dz++) {
                    int chunkX = center.f_45578_ + dx;
                    int chunkZ = center.f_45579_ + dz;
                    long packed = ChunkPos.m_45589_(chunkX, chunkZ);
                    // add returns false for a repeat, which is skipped; chunks that fail
                    // level.m_7232_ are skipped before m_6325_ is called for them.
                    if (!visitedChunks.add(packed) || !level.m_7232_(chunkX, chunkZ)) {
                        continue;
                    }

                    LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
                    for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                        // A display case is checked by the item it holds; if that does not match,
                        // the same block entity still goes through the container check below.
                        if (blockEntity instanceof DisplayCaseBlockEntity displayCase) {
                            if (isMatchingFragment(displayCase.getItem(), ownerUUID, fragmentIndex)) {
                                return displayCase.m_58899_();
                            }
                        }

                        if (blockEntityContainsFragment(blockEntity, ownerUUID, fragmentIndex)) {
                            return blockEntity.m_58899_();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks three stack lists of the player's inventory in turn and stops at the first match.
     */
    private static boolean playerHasFragment(ServerPlayer player, UUID ownerUUID, int fragmentIndex) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isMatchingFragment(stack, ownerUUID, fragmentIndex)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isMatchingFragment(stack, ownerUUID, fragmentIndex)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (isMatchingFragment(stack, ownerUUID, fragmentIndex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Container block entities are searched, slot by slot; any other block entity gives
     * false.
     */
    private static boolean blockEntityContainsFragment(BlockEntity blockEntity, UUID ownerUUID, int fragmentIndex) {
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                if (isMatchingFragment(container.m_8020_(slot), ownerUUID, fragmentIndex)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * A match needs a non-empty IncarnatedFragmentItem whose tag holds this owner's UUID under
     * IncarnatedOwnerUUID and an int under FragmentIndex equal to the wanted index. A stack from
     * another owner, or from the same owner with another index, does not match.
     */
    private static boolean isMatchingFragment(ItemStack stack, UUID ownerUUID, int fragmentIndex) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof IncarnatedFragmentItem)) {
            return false;
        }
        if (!stack.m_41782_()) {
            return false;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_("IncarnatedOwnerUUID")) {
            return false;
        }

        return ownerUUID.equals(tag.m_128342_("IncarnatedOwnerUUID"))
                && tag.m_128451_("FragmentIndex") == fragmentIndex;
    }

    /**
     * The anchor together with the absolute tick after which it is treated as stale.
     */
    private record CachedAnchor(FragmentAnchor anchor, long expiresAtTick) {}

    /**
     * Its index part holds the selected slot index that callers pass in.
     */
    private record AnchorKey(UUID ownerUUID, int fragmentIndex) {}

    /**
     * A resolved position and the level it lies in. source is "player:<name>", "container",
     * "stored" or "known-origin" and shows which search step found it.
     */
    public record FragmentAnchor(ServerLevel level, double x, double y, double z, String source) {}
}
