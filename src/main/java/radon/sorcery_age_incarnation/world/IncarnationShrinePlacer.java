package radon.sorcery_age_incarnation.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import radon.jujutsu_kaisen.block.entity.DisplayCaseBlockEntity;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

/**
 * Handles the placement of incarnation shrines in the world.
 * Shrines are placed within a configurable radius around a center position
 * at calculated angles to avoid overlap between multiple shrines.
 * 
 * <p>Each shrine gets an Incarnated Fragment placed in a display case.</p>
 */
public final class IncarnationShrinePlacer
{
    private IncarnationShrinePlacer()
    {
    }
    
    /**
     * The shrine structure NBT file ID.
     */
    private static final ResourceLocation SHRINE_TEMPLATE = new ResourceLocation("sorcery_age_incarnation", "incarnation_shrine");
    
    /**
     * Golden angle in radians (approximately 137.5 degrees).
     * This provides an even angular distribution for shrine placement.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653;
    
    /**
     * Minimum distance from center.
     */
    private static final double MIN_RADIUS = 500.0;

    /**
     * Lower fallback minimum radius used when close to the world border.
     */
    private static final double MIN_RADIUS_FALLBACK = 32.0;

    /**
     * Safety distance kept from the world border.
     */
    private static final double BORDER_SAFETY_MARGIN = 16.0;

    /**
     * Maximum attempts to find a valid position per shrine.
     */
    private static final int MAX_POSITION_ATTEMPTS = 256;
    
    /**
     * Depth below the surface at which shrines are placed.
     */
    private static final int BASEMENT_DEPTH = 7;
    
    /**
     * Schedules shrine placements via NBT data storage.
     * 
     * <p>The scheduled placements are stored in the player's NBT data and
     * placed later when their chunks load.</p>
     * 
     * @param level The server level.
     * @param center The center position around which to place shrines.
     * @param incarnate The player who incarnated.
     * @param count The number of shrines to place.
     */
    public static void scheduleShrinePlacements(final ServerLevel level, final BlockPos center, final ServerPlayer incarnate, final int count)
    {
        final String ownerName = incarnate.m_36316_().getName();
        final float experience;
        final float maxCE;
        final String technique;
        final long incarnationCycle;
        
        // Get incarnation data from player
        float storedExp = 0.0F;
        float storedMaxCE = 0.0F;
        long storedCycle = 0L;
        
        CompoundTag data = incarnate.getPersistentData().m_128469_("sorcery_age_incarnation");
        
        if (data.m_128441_("stored_total_exp"))
        {
            storedExp = data.m_128457_("stored_total_exp");
        }
        
        if (data.m_128441_("stored_total_max_ce"))
        {
            storedMaxCE = data.m_128457_("stored_total_max_ce");
        }
        
        if (data.m_128441_("incarnation_cycle"))
        {
            storedCycle = data.m_128454_("incarnation_cycle");
        }
        
        experience = storedExp;
        maxCE = storedMaxCE;
        incarnationCycle = storedCycle;
        
        // Get technique from data
        String storedTechnique = null;
        ISorcererData cap = incarnate.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap != null && cap.getTechnique() != null) {
            storedTechnique = cap.getTechnique().name();
        }
        technique = storedTechnique;
        
        // The configured radius is forced above MIN_RADIUS, so a small config value still leaves a
        // band of positions to choose from.
        final double configuredMaxRadius = Math.max(
            MIN_RADIUS + 1.0,
            ConfigHolder.SERVER.maxShrineSpawnRadius.get()
        );
        // Order matters here. The minimum radius depends on the chosen origin, and the maximum
        // radius depends on both.
        final BlockPos shrineOrigin = resolveShrineOrigin(level, center, configuredMaxRadius);
        final double minRadius = resolveMinRadius(level, shrineOrigin);
        final double maxRadius = resolveMaxRadius(level, shrineOrigin, configuredMaxRadius, minRadius);

        if (!shrineOrigin.equals(center))
        {
            SorceryAgeIncarnation.LOGGER.info(
                "Incarnate {} is near world border at [{}, {}]. Using border-centered shrine origin [{}, {}].",
                ownerName,
                center.m_123341_(), center.m_123343_(),
                shrineOrigin.m_123341_(), shrineOrigin.m_123343_()
            );
        }
        
        // Positions of the scheduled shrines
        List<BlockPos> shrinePositions = new ArrayList<>();
        
        // Schedule all shrine placements
        ListTag pendingList = new ListTag();
        final Set<Long> usedXZ = new HashSet<>();
        
        for (int i = 0; i < count; i++)
        {
            // Calculate position for this shrine
            BlockPos shrinePos = findUniqueShrinePosition(level, shrineOrigin, i, count, minRadius, maxRadius, usedXZ);

            // A skipped shrine leaves a gap, so index and total on the scheduled shrines can
            // differ from how many were actually scheduled.
            if (shrinePos == null || !level.m_6857_().m_61937_(shrinePos))
            {
                SorceryAgeIncarnation.LOGGER.warn(
                    "Skipping shrine {}/{} - unable to find a unique position within world border",
                    i + 1,
                    count
                );
                continue;
            }
            
            // Schedule for later placement when the chunk loads
            usedXZ.add(packXZ(shrinePos.m_123341_(), shrinePos.m_123343_()));
            CompoundTag pending = new CompoundTag();
            pending.m_128405_("x", shrinePos.m_123341_());
            pending.m_128405_("z", shrinePos.m_123343_());
            pending.m_128405_("index", i + 1);
            pending.m_128405_("total", count);
            pending.m_128350_("experience", experience);
            pending.m_128350_("maxCE", maxCE);
            pending.m_128359_("ownerName", ownerName);
            pending.m_128362_("ownerUUID", incarnate.m_20148_());
            pending.m_128356_("incarnationCycle", incarnationCycle);
            if (technique != null)
            {
                pending.m_128359_("technique", technique);
            }
            // The pending entry is written as not yet placed.
            pending.m_128379_("placed", false);
            
            pendingList.add(pending);
            
            // Surface Y used for tracking the scheduled shrine; the chunk is loaded first, since an
            // unloaded chunk's heightmap reads as the bottom of the world
            level.m_6325_(shrinePos.m_123341_() >> 4, shrinePos.m_123343_() >> 4);
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, shrinePos.m_123341_(), shrinePos.m_123343_());
            BlockPos scheduledShrinePos = new BlockPos(shrinePos.m_123341_(), y + 1, shrinePos.m_123343_());
            shrinePositions.add(scheduledShrinePos);
            IncarnationShrineLocatorData.registerShrine(level, scheduledShrinePos);
            
            SorceryAgeIncarnation.LOGGER.info(
                "Scheduled shrine {}/{} at [{}, {}] for {}",
                i + 1,
                count,
                shrinePos.m_123341_(),
                shrinePos.m_123343_(),
                ownerName
            );
        }
        
        // Store shrine positions in player data
        IncarnationDataUtil.setShrinePositions(incarnate, shrinePositions);
        
        // Store pending shrines in player data
        IncarnationDataUtil.setPendingShrines(incarnate, pendingList);
        
        SorceryAgeIncarnation.LOGGER.info(
            "Scheduled {} shrines for {} - will be placed when chunks load",
            shrinePositions.size(),
            ownerName
        );
    }
    
    /**
     * Calculates the world position for a specific shrine using spiral distribution.
     * 
     * <p>Uses a square-root distance distribution between {@code minRadius} and
     * {@code maxRadius}, then clamps each result inside world border bounds.</p>
     * 
     * @param level The server level.
     * @param center The center position.
     * @param index The shrine index (0-based).
     * @param totalCount The total number of shrines.
     * @param minRadius The minimum spawn distance from the center.
     * @param maxRadius The maximum spawn distance from the center.
     * @return The calculated, safe world position.
     */
    private static BlockPos calculateShrinePosition(final ServerLevel level, final BlockPos center, final int index, final int totalCount,
            final double minRadius, final double maxRadius)
    {
        // Calculate angle using golden angle for even distribution
        double angle = index * GOLDEN_ANGLE;
        
        // Calculate radius using even distribution from min to max distance
        // Use sqrt for more even area coverage
        double t = (index + 0.5) / totalCount;
        // The square root of t spreads shrines evenly by area. Example: with 4 shrines, the first
        // has t = 0.125, so sqrt ≈ 0.354 and radius = min + 35% of the span.
        double radius = minRadius + (maxRadius - minRadius) * Math.sqrt(t);
        
        // Calculate X and Z offsets
        int offsetX = (int) Math.round(radius * Math.cos(angle));
        int offsetZ = (int) Math.round(radius * Math.sin(angle));
        
        // Apply to center position
        int x = center.m_123341_() + offsetX;
        int z = center.m_123343_() + offsetZ;

        return clampInsideBorder(level, x, z);
    }

    private static BlockPos findUniqueShrinePosition(final ServerLevel level, final BlockPos center, final int baseIndex,
            final int totalCount, final double minRadius, final double maxRadius, final Set<Long> usedXZ)
    {
        BlockPos candidate = calculateShrinePosition(level, center, baseIndex, totalCount, minRadius, maxRadius);

        if (isCandidateUnique(level, candidate, usedXZ))
        {
            return candidate;
        }

        for (int attempt = 1; attempt <= MAX_POSITION_ATTEMPTS; attempt++)
        {
            // Try deterministic alternate spiral offsets.
            final double jitterAngle = (baseIndex + attempt * 1.7320508075688772) * GOLDEN_ANGLE;
            // The max guards against a totalCount of zero before dividing.
            final double distributionT = ((baseIndex + 0.5) / Math.max(1.0, totalCount)) + (attempt * 0.3819660112501051);
            final double wrappedT = distributionT - Math.floor(distributionT);
            final double jitterRadius = minRadius + (maxRadius - minRadius) * Math.sqrt(wrappedT);

            final int x = center.m_123341_() + (int) Math.round(jitterRadius * Math.cos(jitterAngle));
            final int z = center.m_123343_() + (int) Math.round(jitterRadius * Math.sin(jitterAngle));
            candidate = clampInsideBorder(level, x, z);

            if (isCandidateUnique(level, candidate, usedXZ))
            {
                return candidate;
            }
        }

        // Null means all 257 tries collided or fell outside the border. The caller skips this
        // shrine.
        return null;
    }

    private static boolean isCandidateUnique(final ServerLevel level, final BlockPos candidate, final Set<Long> usedXZ)
    {
        return candidate != null
                && level.m_6857_().m_61937_(candidate)
                && !usedXZ.contains(packXZ(candidate.m_123341_(), candidate.m_123343_()));
    }

    private static long packXZ(final int x, final int z)
    {
        // X fills the high 32 bits and Z the low 32 bits, masked so that a negative Z cannot
        // sign-extend over X. Every X/Z pair maps to a distinct key.
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static BlockPos resolveShrineOrigin(final ServerLevel level, final BlockPos requestedCenter, final double configuredMaxRadius)
    {
        final double playerDistanceToBorder = distanceToBorder(level, requestedCenter.m_123341_() + 0.5D, requestedCenter.m_123343_() + 0.5D);

        // The player's own position stays the origin only when the full configured radius plus the
        // margin fits before the nearest border edge. Otherwise the origin moves to the border's
        // center.
        if (playerDistanceToBorder >= configuredMaxRadius + BORDER_SAFETY_MARGIN)
        {
            return requestedCenter;
        }

        final int centerX = (int) Math.round(level.m_6857_().m_6347_());
        final int centerZ = (int) Math.round(level.m_6857_().m_6345_());
        // The border center is rounded to whole blocks and clamped, since a center on a tiny
        // border may still need the margin.
        final BlockPos borderCenter = new BlockPos(centerX, requestedCenter.m_123342_(), centerZ);
        return clampInsideBorder(level, borderCenter.m_123341_(), borderCenter.m_123343_());
    }

    private static double resolveMinRadius(final ServerLevel level, final BlockPos center)
    {
        final double maxAllowedRadius = Math.max(0.0D,
                distanceToBorder(level, center.m_123341_() + 0.5D, center.m_123343_() + 0.5D) - BORDER_SAFETY_MARGIN);

        if (maxAllowedRadius <= 0.0D)
        {
            return MIN_RADIUS_FALLBACK;
        }

        // The minimum radius is half the usable distance, kept within [32, 500]. Example: 300
        // blocks to the border gives 284 usable, so the minimum is 142.
        return Math.min(MIN_RADIUS, Math.max(MIN_RADIUS_FALLBACK, maxAllowedRadius * 0.5D));
    }

    private static double resolveMaxRadius(final ServerLevel level, final BlockPos center, final double configuredMaxRadius,
            final double minRadius)
    {
        final double maxAllowedRadius = Math.max(0.0D,
                distanceToBorder(level, center.m_123341_() + 0.5D, center.m_123343_() + 0.5D) - BORDER_SAFETY_MARGIN);
        final double effectiveMax = Math.min(configuredMaxRadius, maxAllowedRadius);

        // A maximum of at least min + 1 keeps the radius span positive, even if positions then
        // exceed the border and get clamped.
        if (effectiveMax <= minRadius)
        {
            return minRadius + 1.0D;
        }

        return effectiveMax;
    }

    private static double distanceToBorder(final ServerLevel level, final double x, final double z)
    {
        final double dxMin = x - level.m_6857_().m_61955_();
        final double dxMax = level.m_6857_().m_61957_() - x;
        final double dzMin = z - level.m_6857_().m_61956_();
        final double dzMax = level.m_6857_().m_61958_() - z;

        // Result is negative when the point lies outside the border.
        return Math.min(Math.min(dxMin, dxMax), Math.min(dzMin, dzMax));
    }

    private static BlockPos clampInsideBorder(final ServerLevel level, final int x, final int z)
    {
        int minX = (int) Math.ceil(level.m_6857_().m_61955_() + BORDER_SAFETY_MARGIN);
        int maxX = (int) Math.floor(level.m_6857_().m_61957_() - BORDER_SAFETY_MARGIN);
        int minZ = (int) Math.ceil(level.m_6857_().m_61956_() + BORDER_SAFETY_MARGIN);
        int maxZ = (int) Math.floor(level.m_6857_().m_61958_() - BORDER_SAFETY_MARGIN);

        // Degenerate case: border is smaller than margin area.
        if (minX > maxX)
        {
            minX = (int) Math.ceil(level.m_6857_().m_61955_());
            maxX = (int) Math.floor(level.m_6857_().m_61957_());
        }

        if (minZ > maxZ)
        {
            minZ = (int) Math.ceil(level.m_6857_().m_61956_());
            maxZ = (int) Math.floor(level.m_6857_().m_61958_());
        }

        final int clampedX = Math.max(minX, Math.min(maxX, x));
        final int clampedZ = Math.max(minZ, Math.min(maxZ, z));

        // Y is a placeholder 0. Callers work from X/Z and read the height separately.
        return new BlockPos(clampedX, 0, clampedZ);
    }
    
    /**
     * Places a shrine using pending shrine data from NBT.
     * 
     * @param level The server level.
     * @param pendingData The pending shrine data from NBT.
     * @return True if successfully placed.
     */
    public static boolean placeShrine(final ServerLevel level, final CompoundTag pendingData)
    {
        int x = pendingData.m_128451_("x");
        int z = pendingData.m_128451_("z");
        int index = pendingData.m_128451_("index");
        int total = pendingData.m_128451_("total");
        String ownerName = pendingData.m_128461_("ownerName");
        
        StructureTemplateManager templateManager = level.m_215082_();

        // Load the structure template
        Optional<StructureTemplate> optTemplate = templateManager.m_230407_(SHRINE_TEMPLATE);

        if (optTemplate.isEmpty())
        {
            SorceryAgeIncarnation.LOGGER.error("Incarnation shrine template not found: {}", SHRINE_TEMPLATE);
            return false;
        }

        StructureTemplate template = optTemplate.get();

        // Position the shrine underground, below the surface height at this X,Z coordinate
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - BASEMENT_DEPTH;

        // Skip positions too close to the bottom of the world
        if (y <= level.m_141937_() + 2)
        {
            SorceryAgeIncarnation.LOGGER.warn(
                "Invalid height {} for shrine {}/{} at [{}, {}]",
                y,
                index,
                total,
                x,
                z
            );
            return false;
        }

        BlockPos pos = new BlockPos(x, y, z);

        // Log when the position is in a water biome
        if (level.m_204166_(pos).m_203656_(BiomeTags.f_207603_) || level.m_204166_(pos).m_203656_(BiomeTags.f_207605_))
        {
            SorceryAgeIncarnation.LOGGER.info(
                "Placing shrine {}/{} in water biome at {}",
                index,
                total,
                pos
            );
        }
        
        // Random rotation
        Rotation rotation = Rotation.values()[level.m_213780_().m_188503_(Rotation.values().length)];
        
        // Create placement settings
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation);
        
        // Place the structure
        template.m_230328_(level, pos, pos, settings, level.m_213780_(), 2);
        
        // We place one Incarnated Fragment in the first display case found
        
        // Get the structure bounding box to find display cases
        BoundingBox bounds = template.m_74633_(settings, pos);
        
        // Create the Incarnated Fragment
        ItemStack fragment = IncarnatedFragmentItem.createFragment(
            IncarnationItems.INCARNATED_FRAGMENT.get(),
            pendingData.m_128342_("ownerUUID"),
            ownerName,
            index,
            total,
            pendingData.m_128457_("experience"),
            pendingData.m_128457_("maxCE"),
            pendingData.m_128454_("incarnationCycle"),
            pendingData.m_128441_("technique") ? pendingData.m_128461_("technique") : null
        );
        
        // Populate the display case with the fragment
        populateDisplayCase(level, bounds, fragment);

        // Registers the actual underground position. It adds to the surface entry rather than
        // replacing it.
        IncarnationShrineLocatorData.registerShrine(level, pos);
        
        SorceryAgeIncarnation.LOGGER.info(
            "Placed incarnation shrine {}/{} at {} for {}",
            index,
            total,
            pos,
            ownerName
        );
        
        return true;
    }
    
    /**
     * Finds and populates the display case in the shrine structure.
     * The first display case found receives the fragment.
     * 
     * @param level The server level.
     * @param bounds The structure bounding box.
     * @param fragment The Incarnated Fragment to place.
     */
    private static void populateDisplayCase(final ServerLevel level, final BoundingBox bounds, final ItemStack fragment)
    {
        // Iterate through all blocks in the bounds and find display cases
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++)
        {
            for (int y = bounds.m_162396_(); y <= bounds.m_162400_(); y++)
            {
                for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++)
                {
                    BlockPos pos = new BlockPos(x, y, z);
                    
                    BlockEntity be = level.m_7702_(pos);

                    if (be instanceof DisplayCaseBlockEntity displayCase)
                    {
                        // Found a display case - place the fragment and stop
                        displayCase.setItem(fragment.m_41777_());
                        SorceryAgeIncarnation.LOGGER.debug("Set fragment in display case at {}", pos);
                        return;
                    }
                }
            }
        }

        SorceryAgeIncarnation.LOGGER.warn(
            "No display case found in shrine bounds: {}",
            bounds
        );
    }
}
