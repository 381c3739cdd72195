package radon.sorcery_age_incarnation.mixin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import radon.jujutsu_kaisen.ability.body_swap.BodySteal;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;

/**
 * Hands JJK's BodySteal.check() a snapshot copy of the trait set, so the
 * original set can be modified while the copy is iterated.
 */
@Mixin(value = BodySteal.class, remap = false)
public abstract class BodyStealTraitIterationMixin {

    /**
     * Only the getTraits call inside check is replaced. Other callers still get the live set.
     */
    @Redirect(
        method = "check",
        at = @At(value = "INVOKE", target = "Lradon/jujutsu_kaisen/capability/data/sorcerer/ISorcererData;getTraits()Ljava/util/Set;"),
        remap = false
    )
    private static Set<Trait> sorceryAgeIncarnation$snapshotTraitsForSafeIteration(ISorcererData cap) {
        Set<Trait> traits = cap.getTraits();
        // The copy keeps insertion order. A null or empty set becomes an immutable empty set, so
        // check never receives null.
        return (traits != null && !traits.isEmpty()) ? new LinkedHashSet<>(traits) : Set.of();
    }
}
