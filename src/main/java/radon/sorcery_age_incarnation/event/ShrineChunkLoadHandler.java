/*
 * Puts off placing a player's pending shrines until the chunk that holds each one is loaded, then
 * places them one per server tick. Shrines are found two ways. A chunk load event matches the
 * unplaced shrines of online incarnated souls against the loaded chunk. Each tick end also rescans
 * every incarnated player's unplaced shrines whose column is loaded in that player's own level.
 * Both paths use queuePlacement, which removes duplicates by level, player and shrine index; the
 * tick handler then polls one entry, places it, and on success marks it placed and stores its y in
 * the player's data.
 */
package radon.sorcery_age_incarnation.event;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.world.IncarnationShrinePlacer;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShrineChunkLoadHandler {
    /**
     * shrineData is a copy taken at queue time, so edits to the player's list after queuing are
     * not seen here.
     */
    private record PendingPlacement(ServerLevel level, CompoundTag shrineData, UUID playerUUID, int index) {
    }

    private static final Queue<PendingPlacement> PLACEMENT_QUEUE = new ArrayDeque<>();
    /**
     * A key is in this set exactly while its placement waits in PLACEMENT_QUEUE, which stops the
     * per-tick rescan from queuing a shrine again before it is polled.
     */
    private static final Set<String> QUEUED_PLACEMENTS = new HashSet<>();

    /**
     * When a chunk loads, check if any incarnated players have pending shrines in that chunk.
     * If so, queue them for placement on a later server tick.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ChunkPos chunkPos = event.getChunk().m_7697_();

        // Check all online players
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                continue;
            }

            ListTag pendingShrines = IncarnationDataUtil.getPendingShrines(player);
            if (pendingShrines.isEmpty()) {
                continue;
            }

            // Check each pending shrine
            for (int i = 0; i < pendingShrines.size(); i++) {
                CompoundTag shrineData = pendingShrines.m_128728_(i);

                if (!shrineData.m_128471_("placed")) {
                    int shrineX = shrineData.m_128451_("x");
                    int shrineZ = shrineData.m_128451_("z");
                    // Shifting right by 4 is floor division by 16, so negative coordinates map
                    // correctly: x = -1 gives chunk -1, and x = 35 gives chunk 2.
                    int shrineChunkX = shrineX >> 4;
                    int shrineChunkZ = shrineZ >> 4;

                    // Check if this shrine is in the loaded chunk
                    if (shrineChunkX == chunkPos.f_45578_ && shrineChunkZ == chunkPos.f_45579_) {
                        // The loaded chunk's level is queued, not the player's, so a shrine can be
                        // queued for a level the player is not in.
                        queuePlacement(level, shrineData, player.m_20148_());
                    }
                }
            }
        }
    }

    /**
     * Each tick, queues pending shrines whose chunks are already loaded in the player's level,
     * then places at most one queued shrine.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                continue;
            }

            queueLoadedPendingShrines(player);
        }

        // At most one entry is taken per tick.
        PendingPlacement pending = PLACEMENT_QUEUE.poll();
        if (pending == null) {
            return;
        }

        // The key is released before the owner check, so if the owner has gone offline the entry
        // is dropped and can be queued again once they are back online and the chunk is loaded.
        QUEUED_PLACEMENTS.remove(queueKey(pending.level, pending.playerUUID, pending.index));

        ServerPlayer player = pending.level.m_7654_().m_6846_().m_11259_(pending.playerUUID);
        if (player == null) {
            return;
        }

        SorceryAgeIncarnation.LOGGER.info("Placing deferred shrine {} for {}",
            pending.index, pending.shrineData.m_128461_("ownerName"));

        boolean placed = IncarnationShrinePlacer.placeShrine(pending.level, pending.shrineData);

        // A failed placement leaves the shrine unplaced, so the next tick's rescan can queue it
        // again.
        if (placed) {
            IncarnationDataUtil.markShrinePlaced(player, pending.index);
            // The stored y is the WORLD_SURFACE height at the shrine's x and z, read after
            // placeShrine, plus one.
            int y = pending.level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                    pending.shrineData.m_128451_("x"),
                    pending.shrineData.m_128451_("z")) + 1;
            IncarnationDataUtil.updateShrineY(player, pending.index, y);
        }
    }

    private static void queueLoadedPendingShrines(ServerPlayer player) {
        ListTag pendingShrines = IncarnationDataUtil.getPendingShrines(player);
        if (pendingShrines.isEmpty()) {
            return;
        }

        // Only the player's current level is scanned; a shrine in another level is picked up only
        // through a chunk load event there.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        for (int i = 0; i < pendingShrines.size(); i++) {
            CompoundTag shrineData = pendingShrines.m_128728_(i);
            if (shrineData.m_128471_("placed")) {
                continue;
            }

            int x = shrineData.m_128451_("x");
            int z = shrineData.m_128451_("z");

            // Loaded status is tested at the level's minimum build height; any y in the column
            // falls in the same chunk.
            if (!level.m_46805_(new BlockPos(x, level.m_141937_(), z))) {
                continue;
            }

            queuePlacement(level, shrineData, player.m_20148_());
        }
    }

    private static void queuePlacement(ServerLevel level, CompoundTag shrineData, UUID playerUUID) {
        // The tag's own index is used, not the list position, so markShrinePlaced and
        // updateShrineY receive that stored index.
        int index = shrineData.m_128451_("index");
        String key = queueKey(level, playerUUID, index);
        // Set.add returns false for a key that is already present, so a shrine waiting in the
        // queue is not added twice.
        if (!QUEUED_PLACEMENTS.add(key)) {
            return;
        }
        PLACEMENT_QUEUE.add(new PendingPlacement(level, shrineData.m_6426_(), playerUUID, index));
    }

    private static String queueKey(ServerLevel level, UUID playerUUID, int index) {
        // The key is the dimension id, the player UUID and the index joined by "|", for example
        // "minecraft:overworld|…|3".
        return level.m_46472_().m_135782_() + "|" + Objects.toString(playerUUID) + "|" + index;
    }
}
