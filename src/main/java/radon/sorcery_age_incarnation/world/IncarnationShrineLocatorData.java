/*
 * Keeps one server-wide list of shrine positions, each tagged with its dimension, as saved data on
 * the overworld, and answers nearest-shrine queries. registerShrine and findNearest both get the
 * instance through get, which loads it from the stored tag or creates an empty one. When a record
 * is added, the data is marked dirty so the game later writes it through m_7176_. Before each
 * lookup, shrine positions stored on online incarnated players are merged in, so shrines known
 * only to players also become findable.
 */
package radon.sorcery_age_incarnation.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public final class IncarnationShrineLocatorData extends SavedData {
    private static final String DATA_KEY = "sorcery_age_incarnation_shrine_locator";
    private static final String KEY_SHRINES = "shrines";

    /**
     * Order is insertion order. Additions through addIfAbsent skip an exact dimension and position
     * match, but load adds entries as stored without checking.
     */
    private final List<ShrineRecord> shrines = new ArrayList<>();

    private record ShrineRecord(ResourceKey<Level> dimension, BlockPos pos) {
    }

    public static IncarnationShrineLocatorData load(CompoundTag tag) {
        IncarnationShrineLocatorData data = new IncarnationShrineLocatorData();
        ListTag list = tag.m_128437_(KEY_SHRINES, Tag.TAG_COMPOUND);

        for (Tag raw : list) {
            // Entries that are not compounds or lack a string "dim" are skipped; a missing x, y or
            // z reads as zero by the tag getter's default.
            if (!(raw instanceof CompoundTag entry) || !entry.m_128425_("dim", Tag.TAG_STRING)) {
                continue;
            }

            String dim = entry.m_128461_("dim");
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim));
            BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            data.shrines.add(new ShrineRecord(dimension, pos));
        }

        return data;
    }

    /**
     * The data always lives in the overworld's storage whatever level asks, so a single list
     * serves every dimension and records carry their own dimension key.
     */
    public static IncarnationShrineLocatorData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);

        if (overworld == null) {
            throw new IllegalStateException("Overworld level unavailable for shrine locator data");
        }

        return overworld.m_8895_().m_164861_(
                IncarnationShrineLocatorData::load,
                IncarnationShrineLocatorData::new,
                DATA_KEY
        );
    }

    public static void registerShrine(ServerLevel level, BlockPos pos) {
        if (level.m_7654_() == null || pos == null) {
            return;
        }

        IncarnationShrineLocatorData data = get(level.m_7654_());

        if (data.addIfAbsent(level.m_46472_(), pos)) {
            data.m_77762_();
        }
    }

    public static BlockPos findNearest(ServerLevel level, BlockPos origin, int radiusChunks) {
        if (level.m_7654_() == null) {
            return null;
        }

        IncarnationShrineLocatorData data = get(level.m_7654_());

        // The merge runs before the search so player-held positions count in this lookup, and the
        // data is only marked dirty when a record was actually added.
        if (data.backfillFromOnlinePlayers(level.m_7654_())) {
            data.m_77762_();
        }

        // Converts chunks to blocks, so 4 chunks gives 64 blocks; a negative radius becomes 0,
        // which the search treats as no limit.
        int radiusBlocks = Math.max(0, radiusChunks) * 16;
        return data.findNearestInDimension(level.m_46472_(), origin, radiusBlocks);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes each record as a "dim" string plus x, y and z ints, the same keys load reads
        // back.
        ListTag list = new ListTag();

        for (ShrineRecord shrine : this.shrines) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("dim", shrine.dimension().m_135782_().toString());
            entry.m_128405_("x", shrine.pos().m_123341_());
            entry.m_128405_("y", shrine.pos().m_123342_());
            entry.m_128405_("z", shrine.pos().m_123343_());
            list.add(entry);
        }

        tag.m_128365_(KEY_SHRINES, list);
        return tag;
    }

    private boolean addIfAbsent(ResourceKey<Level> dimension, BlockPos pos) {
        for (ShrineRecord shrine : this.shrines) {
            if (shrine.dimension().equals(dimension) && shrine.pos().equals(pos)) {
                return false;
            }
        }

        this.shrines.add(new ShrineRecord(dimension, pos.m_7949_()));
        return true;
    }

    private BlockPos findNearestInDimension(ResourceKey<Level> dimension, BlockPos origin, int maxDistanceBlocks) {
        long bestDistanceSq = Long.MAX_VALUE;
        BlockPos best = null;
        // Distance is horizontal only, using x and z, and squared in long arithmetic so large
        // coordinates don't overflow int. For example, dx 300 and dz 400 give 250000, inside a
        // 512-block limit of 262144.
        long maxDistanceSq = (long) maxDistanceBlocks * maxDistanceBlocks;

        long unconstrainedBestDistanceSq = Long.MAX_VALUE;
        BlockPos unconstrainedBest = null;

        for (ShrineRecord shrine : this.shrines) {
            if (!shrine.dimension().equals(dimension)) {
                continue;
            }

            long dx = (long) shrine.pos().m_123341_() - origin.m_123341_();
            long dz = (long) shrine.pos().m_123343_() - origin.m_123343_();
            long distanceSq = (dx * dx) + (dz * dz);

            if (distanceSq < unconstrainedBestDistanceSq) {
                unconstrainedBestDistanceSq = distanceSq;
                unconstrainedBest = shrine.pos();
            }

            // With a limit of 0 every shrine qualifies. The unlimited nearest is tracked
            // beforehand, so a shrine outside the radius is still returned when none lies inside;
            // the result is null only when the dimension has no shrines.
            if (maxDistanceBlocks > 0 && distanceSq > maxDistanceSq) {
                continue;
            }

            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = shrine.pos();
            }
        }

        return best != null ? best : unconstrainedBest;
    }

    private boolean backfillFromOnlinePlayers(MinecraftServer server) {
        boolean changed = false;
        ServerLevel overworld = server.m_129880_(Level.f_46428_);

        if (overworld == null) {
            return false;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                continue;
            }

            List<BlockPos> knownShrines = IncarnationDataUtil.getShrinePositions(player);

            for (BlockPos shrine : knownShrines) {
                // Every player-held position is filed under the overworld key, and changed stays
                // true once any one insert succeeds.
                changed |= this.addIfAbsent(overworld.m_46472_(), shrine);
            }
        }

        return changed;
    }
}
