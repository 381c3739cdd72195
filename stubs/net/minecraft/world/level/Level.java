// Stand-in for Minecraft's Level: one dimension of the world, holding block states and block
// entities in maps and its entities in a list. A level with a surface is flat: below its surface
// height every unset block is stone.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Integer surfaceY;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    /** A level with a stone surface at surfaceY, or, where that is null, an empty one. */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, Integer surfaceY) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.surfaceY = surfaceY;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension();
    }

    public boolean isClientSide() {
        return f_46443_;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return isClientSide();
    }

    public abstract GameRules getGameRules();

    /** getGameRules */
    public GameRules m_46469_() {
        return getGameRules();
    }

    public abstract MinecraftServer getServer();

    public long getGameTime() {
        return gameTime;
    }

    /** getGameTime */
    public long m_46467_() {
        return getGameTime();
    }

    public RandomSource getRandom() {
        return random;
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return getRandom();
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return getWorldBorder();
    }

    public int getMinBuildHeight() {
        // This is fixed at -64 for every dimension, while Minecraft reads it from the dimension
        // type, so the nether and the end start at 0.
        return -64;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return getMinBuildHeight();
    }

    public int getMaxBuildHeight() {
        // This is fixed at 320, while Minecraft reads it from the dimension type, so the nether
        // tops out at 256.
        return 320;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) {
            return state;
        }
        // Outside the build height this gives plain air, where Minecraft gives void air.
        return surfaceY != null && pos.getY() < surfaceY && pos.getY() >= getMinBuildHeight() ? Blocks.STONE.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos);
    }

    /** The y above the highest block at a column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so any non-air block counts, while some Minecraft types
        // skip blocks, such as MOTION_BLOCKING_NO_LEAVES skipping leaves.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** getHeight */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return getHeight(type, x, z);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Flags and recursionLeft are ignored, so no neighbour updates run, and the result is
        // always true, where Minecraft returns false outside the build height or for an unchanged
        // state.
        BlockState old = getBlockState(pos);
        blocks.put(pos.immutable(), state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.m_142194_(pos, state);
                if (blockEntity != null) {
                    blockEntities.put(pos.immutable(), blockEntity);
                }
            }
        }
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This always puts air and ignores isMoving, while Minecraft leaves the position's fluid
        // in place.
        return setBlock(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Breaks a block; block drops are not simulated. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        return getBlockEntity(pos);
    }

    /** The block entities inside one chunk. */
    public Map<BlockPos, BlockEntity> getBlockEntities(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        blockEntities.forEach((pos, blockEntity) -> {
            if (new ChunkPos(pos).equals(chunk)) {
                found.put(pos, blockEntity);
            }
        });
        return found;
    }

    /** Adds an entity unless Forge's join event is canceled (on the server). */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity) || !f_46443_ && MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity) && !f_46443_) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /**
     * An explosion breaks every block within its radius, except those a handler of Forge's
     * detonate event takes off the list.
     */
    public void explode(Entity source, double x, double y, double z, float radius) {
        List<BlockPos> affected = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !getBlockState(pos).isAir()) {
                        affected.add(pos);
                    }
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, affected));
        affected.forEach(pos -> removeBlock(pos, false));
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Entity entity : entities) {
            if (entity instanceof Player player && player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByUUID */
    public Player m_46003_(UUID uuid) {
        return getPlayerByUUID(uuid);
    }
}
