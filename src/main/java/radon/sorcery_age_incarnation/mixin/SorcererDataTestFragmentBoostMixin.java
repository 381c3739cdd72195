/*
 * Raises SorcererData's maximum output to a floor once its player owner has consumed at least one
 * test fragment. It injects at RETURN of getMaximumOutput, so the original value is computed first
 * and is only ever raised, never lowered.
 */
package radon.sorcery_age_incarnation.mixin;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererData;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mixin(value = SorcererData.class, remap = false)
public abstract class SorcererDataTestFragmentBoostMixin {
    @Shadow private LivingEntity owner;
    @Shadow private Set<Ability> toggled;

    @Inject(method = "getMaximumOutput", at = @At("RETURN"), cancellable = true)
    private void sorceryAgeIncarnation$applyTestFragmentOutputFloor(CallbackInfoReturnable<Float> cir) {
        if (!(this.owner instanceof Player player)) {
            return;
        }

        // A count of zero or below leaves the output unchanged.
        int consumed = IncarnationDataUtil.getTestFragmentConsumptionCount(player);
        if (consumed <= 0) {
            return;
        }

        // The floor is 1.5 while MYTHICAL_BEAST_AMBER is toggled, else 1.4. Example: one fragment
        // consumed, amber off, original 1.2 becomes 1.4, while an original 2.0 stays.
        float floor = this.toggled.contains(JJKAbilities.MYTHICAL_BEAST_AMBER.get()) ? 1.5F : 1.4F;
        float returnValue = cir.getReturnValue();
        if (returnValue < floor) {
            cir.setReturnValue(floor);
        }
    }
}
