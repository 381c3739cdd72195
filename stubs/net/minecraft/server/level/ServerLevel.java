// Stand-in for Minecraft's ServerLevel: a dimension run by the server, sharing its game rules. Its
// chunks load when asked for or when a player comes within two chunks; its biome is plains throughout.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private static final Holder<Biome> PLAINS = new Holder<>(new Biome(new ResourceLocation("plains")), Set.of());

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<ChunkPos> loadedChunks = new HashSet<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Integer surfaceY) {
        super(dimension, false, surfaceY);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return getServer();
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public BlockPos getSharedSpawnPos() {
        // The shared spawn is always at x 0, z 0 at the surface height in this stub, unlike
        // Minecraft, where it is read from the level's saved spawn data. Going to super here skips
        // the loaded-chunk check of getHeight below.
        return new BlockPos(0, super.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, 0, 0), 0);
    }

    /** As the game's heightmaps: a column in a chunk not loaded reads as the bottom of the world. */
    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return hasChunk(x >> 4, z >> 4) ? super.getHeight(type, x, z) : getMinBuildHeight();
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return getSharedSpawnPos();
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    /** getStructureManager */
    public StructureTemplateManager m_215082_() {
        return getStructureManager();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gives plains in this stub, unlike Minecraft, where the biome comes from
        // the world's biome data at that position.
        return PLAINS;
    }

    /** getBiome */
    public Holder<Biome> m_204166_(BlockPos pos) {
        return getBiome(pos);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return getDataStorage();
    }

    public boolean hasChunk(int x, int z) {
        return loadedChunks.contains(new ChunkPos(x, z));
    }

    /** hasChunk */
    public boolean m_7232_(int x, int z) {
        return hasChunk(x, z);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** isLoaded */
    public boolean m_46805_(BlockPos pos) {
        return isLoaded(pos);
    }

    /** The chunk, loaded first (with Forge's load event) if it was not. */
    public LevelChunk getChunk(int x, int z) {
        // A new LevelChunk object is built on every call in this stub, unlike Minecraft, where a
        // loaded chunk is the same cached object each time it is asked for.
        LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
        if (loadedChunks.add(chunk.getPos())) {
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
        }
        return chunk;
    }

    /** getChunk */
    public LevelChunk m_6325_(int x, int z) {
        return getChunk(x, z);
    }

    /** One tick: time moves on, chunks around players load, and every entity ticks. */
    public void tick() {
        gameTime++;
        for (Entity entity : getEntities()) {
            if (entity instanceof ServerPlayer) {
                ChunkPos center = entity.chunkPosition();
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        getChunk(center.f_45578_ + dx, center.f_45579_ + dz);
                    }
                }
            }
            entity.tick();
        }
        chunkSource.tick();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess();
    }
}
