// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source, with its generator and
// the entity tracking its ChunkMap does: each tick a player within range of an entity in the level
// starts tracking it (ServerEntity.addPairing), and one out of range or gone from the level stops.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerChunkCache {
    /** Ten chunks, in blocks. */
    private static final double TRACKING_RANGE = 160.0D;

    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final Map<Entity, TrackedEntity> tracked = new HashMap<>();

    private record TrackedEntity(ServerEntity serverEntity, Set<ServerPlayer> seenBy) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public void tick() {
        List<Entity> entities = List.copyOf(level.getEntities());
        List<ServerPlayer> players = entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
        tracked.entrySet().removeIf(entry -> {
            if (entities.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().seenBy().forEach(entry.getValue().serverEntity()::removePairing);
            return true;
        });
        for (Entity entity : entities) {
            TrackedEntity entry = tracked.computeIfAbsent(entity, key -> new TrackedEntity(new ServerEntity(key), new HashSet<>()));
            for (ServerPlayer player : players) {
                if (player == entity) {
                    continue;
                }
                // Every entity uses this one fixed range here. In the game the range depends on
                // the entity type and the view distance.
                if (player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) {
                    if (entry.seenBy().add(player)) {
                        entry.serverEntity().addPairing(player);
                    }
                } else if (entry.seenBy().remove(player)) {
                    entry.serverEntity().removePairing(player);
                }
            }
            entry.seenBy().removeIf(player -> {
                if (players.contains(player)) {
                    return false;
                }
                entry.serverEntity().removePairing(player);
                return true;
            });
        }
    }
}
