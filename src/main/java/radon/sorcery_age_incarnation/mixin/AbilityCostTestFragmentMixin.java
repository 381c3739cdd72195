package radon.sorcery_age_incarnation.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.config.ConfigHolder;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mixin(value = Ability.class, remap = false)
public abstract class AbilityCostTestFragmentMixin {

    /**
     * At the RETURN injection point, {@code cir.getReturnValue()} contains the result of
     * jjkbr's own six-eyes check. We only act when six-eyes was NOT already applied,
     * avoiding any double-multiplication of the cost.
     *
     * <p>Players who consumed at least one test fragment get the six-eyes cost
     * multiplier from the jjkbr config applied to techniques and domains.
     */
    @Inject(
        method = "getRealCost(Lnet/minecraft/world/entity/LivingEntity;F)F",
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private void sorceryAgeIncarnation$applyTestFragmentCostReduction(
            LivingEntity owner,
            float baseCost,
            CallbackInfoReturnable<Float> cir
    ) {
        // Fragment counts are read per player, so other living entities keep the normal cost.
        if (!(owner instanceof Player player)) {
            return;
        }

        int consumed = IncarnationDataUtil.getTestFragmentConsumptionCount(player);
        // A count of zero or less means no fragment was consumed, so the cost stays unchanged.
        if (consumed <= 0) {
            return;
        }

        // If jjkbr's six-eyes is already active it already modified the cost
        // and our reduced multiplier would double-apply. Skip in that case.
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        // Without sorcerer data the trait can't be checked, so the cost is left alone rather than
        // risk applying the multiplier twice.
        if (cap == null || cap.hasTrait(Trait.SIX_EYES)) {
            return;
        }

        // Only reduce the cost of techniques and domains.
        Ability self = (Ability) (Object) this;
        // Other abilities keep their cost even for fragment consumers.
        if (!self.isTechnique() && !self.isDomain()) {
            return;
        }

        // This is the cost after jjkbr's own changes, since the hook runs at RETURN. The
        // multiplier stacks on that value. For example, a cost of 100 with a multiplier of 0.5
        // becomes 50.
        float currentCost = cir.getReturnValue();
        // The config value is stored as a Double and narrowed to float to match the return type.
        float sixEyesMult = ConfigHolder.SERVER.sixEyesMult.get().floatValue();
        cir.setReturnValue(currentCost * sixEyesMult);
    }
}
