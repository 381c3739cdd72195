/*
 * Short-circuits the nearest-structure search for the incarnation shrine by asking
 * IncarnationShrineLocatorData for a recorded position within the given chunk radius. It acts only
 * when the requested holder set contains the shrine holder taken from the level's registry. When a
 * position is found, it is returned paired with that holder and the generator's own search is
 * cancelled. When nothing is found, the normal search still runs.
 */
package radon.sorcery_age_incarnation.mixin;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.sorcery_age_incarnation.world.IncarnationShrineLocatorData;

@Mixin(ChunkGenerator.class)
public class ChunkGeneratorShrineLocateMixin {
    /**
     * Key for the shrine structure, used on each call to fetch its holder from the level's
     * structure registry.
     */
    private static final ResourceKey<Structure> INCARNATION_SHRINE_KEY =
        ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("sorcery_age_incarnation", "incarnation_shrine"));

    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$locatePlacedShrines(
        ServerLevel level,
        HolderSet<Structure> structures,
        BlockPos origin,
        int radiusChunks,
        boolean skipKnownStructures,
        CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> cir
    ) {
        if (structures == null) {
            return;
        }

        Holder<Structure> shrineHolder = level.m_9598_()
            .m_175515_(Registries.f_256944_)
            .m_203636_(INCARNATION_SHRINE_KEY)
            .orElse(null);
        // An empty lookup, or a request for other structures only, leaves the search to the
        // generator.
        if (shrineHolder == null || !structures.m_203333_(shrineHolder)) {
            return;
        }

        BlockPos nearest = IncarnationShrineLocatorData.findNearest(level, origin, radiusChunks);
        if (nearest != null) {
            cir.setReturnValue(Pair.of(nearest, shrineHolder));
        }
    }
}
