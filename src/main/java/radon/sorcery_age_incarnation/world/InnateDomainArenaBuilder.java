/*
 * Builds a closed cylindrical arena of blocks in a server level around a floor centre, styled
 * after the domain expansion tied to a cursed technique. build resolves a palette, then a radius
 * and height from server config, and sweeps every column inside the circle, choosing a shell,
 * floor, lower-floor or interior block for each layer. The palette's domain key is found from the
 * ability's registry key or, failing that, its class name. It is written into each placed
 * jujutsu_kaisen:domain_sky block entity; with no key, the black fallback palette is used and no
 * block entity is touched. Mod blocks are looked up once, when the class loads, each with a
 * fallback.
 */
package radon.sorcery_age_incarnation.world;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.ability.base.DomainExpansion;
import radon.jujutsu_kaisen.block.entity.DomainSkyBlockEntity;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.sorcery_age_incarnation.config.ConfigHolder;

public final class InnateDomainArenaBuilder {
    /**
     * Applied after the config clamp, so a configured radius of 40 becomes 80 and a configured
     * height of 30 becomes 60.
     */
    private static final int INNATE_DOMAIN_SIZE_MULTIPLIER = 2;
    /**
     * Caps the radius both before and after doubling, so any configured value of 64 or more ends
     * at 128.
     */
    private static final int MAX_EFFECTIVE_RADIUS = 128;
    private static final int MAX_EFFECTIVE_HEIGHT = 72;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Must stay declared before BLOCK_DOMAIN_FILLER and BLOCK_DOMAIN_SKY, because static fields
     * initialise in order and both use BLOCK_DOMAIN as their fallback.
     */
    private static final Block BLOCK_DOMAIN = jjkBlock("domain", Blocks.f_50505_);
    private static final Block BLOCK_DOMAIN_AIR = jjkBlock("domain_air", Blocks.f_50016_);
    private static final Block BLOCK_DOMAIN_FILLER = jjkBlock("domain_filler", BLOCK_DOMAIN);
    private static final Block BLOCK_DOMAIN_SKY = jjkBlock("domain_sky", BLOCK_DOMAIN);
    private static final ResourceLocation DEFAULT_RENDERABLE_DOMAIN_KEY = new ResourceLocation("jujutsu_kaisen", "malevolent_shrine");
    /**
     * Domain keys accepted as they are by resolveRenderableDomainKey; any other jujutsu_kaisen key
     * falls through to substring matching.
     */
    private static final Set<ResourceLocation> SUPPORTED_DOMAIN_SKY_KEYS = Set.of(
            new ResourceLocation("jujutsu_kaisen", "unlimited_void"),
            new ResourceLocation("jujutsu_kaisen", "syrup_without_end"),
            new ResourceLocation("jujutsu_kaisen", "time_cell_moon_palace"),
            new ResourceLocation("jujutsu_kaisen", "self_embodiment_of_perfection"),
            new ResourceLocation("jujutsu_kaisen", "malevolent_shrine"),
            new ResourceLocation("jujutsu_kaisen", "open_malevolent_shrine"),
            new ResourceLocation("jujutsu_kaisen", "deadly_sentencing"),
            new ResourceLocation("jujutsu_kaisen", "authentic_mutual_love"),
            new ResourceLocation("jujutsu_kaisen", "coffin_of_the_iron_mountain"),
            new ResourceLocation("jujutsu_kaisen", "horizon_of_the_captivating_skandha"),
            new ResourceLocation("jujutsu_kaisen", "shining_sea_of_flowers"),
            new ResourceLocation("jujutsu_kaisen", "chimera_shadow_garden"),
            new ResourceLocation("jujutsu_kaisen", "granite_domain")
    );
    /**
     * Applied before the supported-set check, so open_malevolent_shrine resolves to
     * malevolent_shrine even though both are in the set.
     */
    private static final Map<ResourceLocation, ResourceLocation> DOMAIN_KEY_ALIASES = Map.of(
            new ResourceLocation("jujutsu_kaisen", "open_malevolent_shrine"),
            new ResourceLocation("jujutsu_kaisen", "malevolent_shrine")
    );

    private InnateDomainArenaBuilder() {
    }

    /**
     * Palette, radius and height are resolved before any block is placed, so a null technique
     * still builds a full-size arena with the black palette.
     */
    public static void build(ServerLevel level, BlockPos center, CursedTechnique technique) {
        ArenaPalette palette = resolvePalette(technique);
        int radius = computeArenaRadius(technique);
        int height = computeArenaHeight(technique);
        buildDomainChamber(level, center, radius, height, palette);
    }

    public static int computeArenaRadius(CursedTechnique technique) {
        // The config getter has already clamped to 10..128; the product is held as a long before
        // the second clamp. A configured value of 3 becomes 10, then 20, so the smallest arena
        // radius is 20.
        long scaled = (long) getConfiguredRadius() * INNATE_DOMAIN_SIZE_MULTIPLIER;
        return (int) Math.max(10L, Math.min(MAX_EFFECTIVE_RADIUS, scaled));
    }

    public static int computeArenaHeight(CursedTechnique technique) {
        // Same two-stage clamp as the radius: a configured 2 becomes 6, then 12; a configured 50
        // becomes 100, then 72.
        long scaled = (long) getConfiguredHeight() * INNATE_DOMAIN_SIZE_MULTIPLIER;
        return (int) Math.max(6L, Math.min(MAX_EFFECTIVE_HEIGHT, scaled));
    }

    private static void buildDomainChamber(ServerLevel level, BlockPos floorCenter, int radius, int height, ArenaPalette palette) {
        int floorY = floorCenter.m_123342_();
        // Two layers below the floor are rebuilt too, and they take the lower-floor blocks.
        int minY = floorY - 2;
        // max(8, height) guarantees at least eight layers above the floor; the top layer is the
        // roof.
        int maxY = floorY + Math.max(8, height);
        int radiusSq = radius * radius;
        // Columns with a squared distance in [innerRadiusSq, radiusSq] form a one-block-thick
        // wall. For radius 20 that is distSq from 361 to 400.
        int innerRadius = Math.max(1, radius - 1);
        int innerRadiusSq = innerRadius * innerRadius;
        RandomSource random = level.m_213780_();

        // Sweeps the bounding square and skips corners outside the disc. Work grows as (2r+1)²
        // times the layer count; at radius 128 and height 72 that is 257² × 75, roughly five
        // million block placements in one call.
        for (int x = -radius; x <= radius; ++x) {
            int xSq = x * x;
            for (int z = -radius; z <= radius; ++z) {
                int distSq = xSq + z * z;
                if (distSq > radiusSq) {
                    continue;
                }
                for (int y = minY; y <= maxY; ++y) {
                    // Wall columns run the full height, below-floor layers included, so the shell
                    // also encloses the two lower layers at the rim.
                    boolean wall = distSq >= innerRadiusSq;
                    boolean roof = y >= maxY;
                    // y - floorY turns the absolute layer into an offset from the centre, since
                    // pos is built from floorCenter.
                    BlockPos pos = floorCenter.m_7918_(x, y - floorY, z);
                    Block block = resolveBlockForPosition(y, floorY, wall, roof, palette, random);
                    setArenaBlock(level, pos, block.m_49966_(), palette.domainKey());
                }
            }
        }
    }

    private static Block resolveBlockForPosition(int y, int floorY, boolean wall, boolean roof, ArenaPalette palette, RandomSource random) {
        // Wall and roof win over layer checks. An empty shell list falls back to BLOCK_DOMAIN.
        if (wall || roof) {
            return pick(random, palette.shellBlocks(), BLOCK_DOMAIN);
        }
        if (y < floorY) {
            // Uses lower-floor blocks, then floor blocks, then shell blocks, taking the first list
            // that is not empty.
            return pick(random, firstNonEmpty(palette.bottomFloorBlocks(), palette.floorBlocks(), palette.shellBlocks()), BLOCK_DOMAIN_FILLER);
        }
        if (y == floorY) {
            return pick(random, firstNonEmpty(palette.floorBlocks(), palette.shellBlocks()), BLOCK_DOMAIN_FILLER);
        }
        // Every interior cell above the floor is overwritten, so whatever stood inside the
        // cylinder is replaced.
        return BLOCK_DOMAIN_AIR;
    }

    private static ArenaPalette resolvePalette(CursedTechnique technique) {
        if (technique == null) {
            return blackDomainPalette();
        }

        Ability ability = technique.getDomain();
        // Non-domain abilities, and domains whose key cannot be resolved, both end in the black
        // palette.
        if (ability instanceof DomainExpansion domain) {
            ResourceLocation rawKey = JJKAbilities.getKey(ability);
            ResourceLocation domainKey = resolveRenderableDomainKey(ability);
            LOGGER.info("Innate arena domain key resolution: technique={}, rawKey={}, mappedKey={}",
                    technique.name(), rawKey, domainKey);
            if (domainKey == null) {
                return blackDomainPalette();
            }

            // The shell is always the sky block here, so the wall and roof carry the domain key
            // through setArenaBlock.
            List<Block> shell = List.of(BLOCK_DOMAIN_SKY);
            List<Block> fill = keepSolidBlocks(getDomainBlockList(domain, "getFillBlocks"));
            List<Block> floor = keepSolidBlocks(getDomainBlockList(domain, "getFloorBlocks"));
            List<Block> bottom = keepSolidBlocks(getDomainBlockList(domain, "getBottomFloorBlocks"));
            List<Block> decoration = sanitizeOptional(getDomainBlockList(domain, "getDecorationBlocks"));
            // The fallbacks cascade: empty fill becomes the filler block, empty floor takes fill,
            // and empty lower floor takes floor. So a domain that exposes no getters gets filler
            // everywhere below the shell.
            if (fill.isEmpty()) {
                fill = List.of(BLOCK_DOMAIN_FILLER);
            }
            if (floor.isEmpty()) {
                floor = fill;
            }
            if (bottom.isEmpty()) {
                bottom = floor;
            }
            return new ArenaPalette(shell, fill, floor, bottom, decoration, domainKey);
        }

        return blackDomainPalette();
    }

    private static ArenaPalette blackDomainPalette() {
        List<Block> shell = List.of(BLOCK_DOMAIN);
        List<Block> fill = List.of(BLOCK_DOMAIN_FILLER);
        List<Block> floor = List.of(BLOCK_DOMAIN);
        List<Block> bottom = List.of(BLOCK_DOMAIN);
        // A null domain key makes setArenaBlock return straight after placing each block.
        return new ArenaPalette(shell, fill, floor, bottom, Collections.emptyList(), null);
    }

    @SafeVarargs
    private static List<Block> firstNonEmpty(List<Block>... candidates) {
        // Returns the first list that is neither null nor empty, in argument order, or an empty
        // list if none qualifies.
        for (List<Block> candidate : candidates) {
            if (candidate != null && !candidate.isEmpty()) {
                return candidate;
            }
        }
        return Collections.emptyList();
    }

    private static List<Block> sanitizeOptional(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return Collections.emptyList();
        }
        return List.copyOf(blocks);
    }

    private static List<Block> keepSolidBlocks(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return Collections.emptyList();
        }
        List<Block> filtered = new ArrayList<>(blocks.size());
        for (Block block : blocks) {
            // Drops nulls and air-like blocks. When domain_air is not registered, BLOCK_DOMAIN_AIR
            // is the same vanilla block as the one checked first.
            if (block == null || block == Blocks.f_50016_ || block == BLOCK_DOMAIN_AIR) {
                continue;
            }
            filtered.add(block);
        }
        if (filtered.isEmpty()) {
            return Collections.emptyList();
        }
        return List.copyOf(filtered);
    }

    // Block lists are read reflectively since not every domain exposes these getters.
    private static List<Block> getDomainBlockList(DomainExpansion domain, String methodName) {
        // getMethod finds only public no-argument methods, inherited ones included. A missing
        // method, an access failure or an exception thrown by the getter all land in the catch and
        // yield an empty list.
        try {
            Object value = domain.getClass().getMethod(methodName).invoke(domain);
            if (!(value instanceof List<?> list) || list.isEmpty()) {
                return Collections.emptyList();
            }

            List<Block> blocks = new ArrayList<>(list.size());
            for (Object element : list) {
                // Elements that are not Blocks are skipped silently, so a mixed list keeps only
                // its Block entries.
                if (element instanceof Block block) {
                    blocks.add(block);
                }
            }
            return blocks;
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    private static ResourceLocation resolveRenderableDomainKey(Ability ability) {
        ResourceLocation rawKey = JJKAbilities.getKey(ability);
        // Only jujutsu_kaisen keys are mapped from their path; a null key or any other namespace
        // goes straight to the class-name fallback.
        if (rawKey != null && "jujutsu_kaisen".equals(rawKey.m_135827_())) {
            ResourceLocation mapped = DOMAIN_KEY_ALIASES.getOrDefault(rawKey, rawKey);
            if (SUPPORTED_DOMAIN_SKY_KEYS.contains(mapped)) {
                return mapped;
            }

            // Checks run in order and the first substring match wins. A path containing both
            // "shrine" and "void" maps to malevolent_shrine.
            String path = rawKey.m_135815_();
            if (path.contains("shrine")) {
                return DEFAULT_RENDERABLE_DOMAIN_KEY;
            }
            if (path.contains("void")) {
                return new ResourceLocation("jujutsu_kaisen", "unlimited_void");
            }
            if (path.contains("sentenc")) {
                return new ResourceLocation("jujutsu_kaisen", "deadly_sentencing");
            }
            if (path.contains("syrup")) {
                return new ResourceLocation("jujutsu_kaisen", "syrup_without_end");
            }
            if (path.contains("moon")) {
                return new ResourceLocation("jujutsu_kaisen", "time_cell_moon_palace");
            }
            if (path.contains("perfection")) {
                return new ResourceLocation("jujutsu_kaisen", "self_embodiment_of_perfection");
            }
            if (path.contains("coffin")) {
                return new ResourceLocation("jujutsu_kaisen", "coffin_of_the_iron_mountain");
            }
            if (path.contains("captivating") || path.contains("skandha") || path.contains("tides")) {
                return new ResourceLocation("jujutsu_kaisen", "horizon_of_the_captivating_skandha");
            }
            if (path.contains("flowers") || path.contains("plants")) {
                return new ResourceLocation("jujutsu_kaisen", "shining_sea_of_flowers");
            }
            if (path.contains("chimera") || path.contains("shadow_garden") || path.contains("ten_shadows")) {
                return new ResourceLocation("jujutsu_kaisen", "chimera_shadow_garden");
            }
            if (path.contains("granite")) {
                return new ResourceLocation("jujutsu_kaisen", "granite_domain");
            }
            if (path.contains("authentic") || path.contains("mutual_love")) {
                return new ResourceLocation("jujutsu_kaisen", "authentic_mutual_love");
            }
        }

        // Fall back to guessing from the ability's class name.
        String className = ability.getClass().getName().toLowerCase();
        if (className.contains("shrine")) {
            return DEFAULT_RENDERABLE_DOMAIN_KEY;
        }
        if (className.contains("void")) {
            return new ResourceLocation("jujutsu_kaisen", "unlimited_void");
        }
        if (className.contains("sentenc")) {
            return new ResourceLocation("jujutsu_kaisen", "deadly_sentencing");
        }
        if (className.contains("syrup")) {
            return new ResourceLocation("jujutsu_kaisen", "syrup_without_end");
        }
        if (className.contains("moon")) {
            return new ResourceLocation("jujutsu_kaisen", "time_cell_moon_palace");
        }
        if (className.contains("perfection")) {
            return new ResourceLocation("jujutsu_kaisen", "self_embodiment_of_perfection");
        }
        if (className.contains("coffin")) {
            return new ResourceLocation("jujutsu_kaisen", "coffin_of_the_iron_mountain");
        }
        if (className.contains("captivating") || className.contains("skandha") || className.contains("tides")) {
            return new ResourceLocation("jujutsu_kaisen", "horizon_of_the_captivating_skandha");
        }
        if (className.contains("flowers") || className.contains("plants")) {
            return new ResourceLocation("jujutsu_kaisen", "shining_sea_of_flowers");
        }
        if (className.contains("chimera") || className.contains("shadowgarden")) {
            return new ResourceLocation("jujutsu_kaisen", "chimera_shadow_garden");
        }
        if (className.contains("granite")) {
            return new ResourceLocation("jujutsu_kaisen", "granite_domain");
        }
        if (className.contains("authentic") || className.contains("mutuallove")) {
            return new ResourceLocation("jujutsu_kaisen", "authentic_mutual_love");
        }
        // Null tells resolvePalette to use the black palette.
        return null;
    }

    private static Block pick(RandomSource random, List<Block> blocks, Block fallback) {
        // An empty or null list yields the fallback. Otherwise each entry is drawn with equal
        // chance, using the level's RandomSource.
        if (blocks == null || blocks.isEmpty()) {
            return fallback;
        }
        return blocks.get(random.m_188503_(blocks.size()));
    }

    private static void setArenaBlock(ServerLevel level, BlockPos pos, BlockState state, ResourceLocation domainKey) {
        // 50: notify clients, skip shape updates and drops
        level.m_7731_(pos, state, 50);
        // Only blocks registered as jujutsu_kaisen:domain_sky receive a domain key. If
        // BLOCK_DOMAIN_SKY fell back to BLOCK_DOMAIN, its id fails this check and no block entity
        // is touched.
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (blockId == null
                || domainKey == null
                || !"jujutsu_kaisen".equals(blockId.m_135827_())
                || !"domain_sky".equals(blockId.m_135815_())) {
            return;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return;
        }

        // The typed branch is tried first; the reflective call below handles any other block
        // entity class that has a public setDomain(ResourceLocation).
        if (blockEntity instanceof DomainSkyBlockEntity skyBlockEntity) {
            skyBlockEntity.setDomain(domainKey);
            skyBlockEntity.m_6596_();
            return;
        }

        try {
            blockEntity.getClass().getMethod("setDomain", ResourceLocation.class).invoke(blockEntity, domainKey);
            blockEntity.m_6596_();
        } catch (Throwable throwable) {
            // A failure is logged only at debug level and does not stop the build; the block stays
            // placed without a domain key.
            LOGGER.debug("Failed to set domain key {} on sky block entity {} at {}",
                    domainKey, blockEntity.getClass().getName(), pos, throwable);
        }
    }

    /**
     * Shell feeds the wall and roof, floor the floor layer, and bottomFloor the layers below it. A
     * null domainKey marks the black palette.
     */
    private record ArenaPalette(
            List<Block> shellBlocks,
            List<Block> fillBlocks,
            List<Block> floorBlocks,
            List<Block> bottomFloorBlocks,
            List<Block> decorationBlocks,
            ResourceLocation domainKey
    ) {
    }

    public static int getConfiguredRadius() {
        // Read on each call, so a config change applies to the next arena built.
        final int configured = ConfigHolder.SERVER.innateSeveranceArenaRadius.get();
        return Math.min(MAX_EFFECTIVE_RADIUS, Math.max(10, configured));
    }

    public static int getConfiguredHeight() {
        final int configured = ConfigHolder.SERVER.innateSeveranceArenaHeight.get();
        return Math.min(MAX_EFFECTIVE_HEIGHT, Math.max(6, configured));
    }

    private static Block jjkBlock(String path, Block fallback) {
        // A registry result that is null or equal to the vanilla block checked next is treated as
        // missing, and the caller's fallback is returned.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsu_kaisen", path));
        if (block == null || block == Blocks.f_50016_) {
            return fallback;
        }
        return block;
    }
}
