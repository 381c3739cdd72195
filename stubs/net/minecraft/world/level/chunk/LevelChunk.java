// Stand-in for Minecraft's LevelChunk: a loaded 16 by 16 column of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Stores no blocks; block entities are asked of the level by chunk position, not kept in the
 * chunk.
 */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return getPos();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.getBlockEntities(pos);
    }

    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return getBlockEntities();
    }
}
