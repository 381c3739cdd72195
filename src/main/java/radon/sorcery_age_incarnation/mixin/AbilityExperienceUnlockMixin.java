/*
 * Runs after Ability.canUnlock returns and can only turn a true result into false, never the
 * reverse. The gate is skipped when the config flag is off, for players whose m_150110_().f_35937_
 * is set, and for owners without the sorcerer capability. Otherwise SkillTreeProgressionRules
 * decides.
 */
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
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.progression.SkillTreeProgressionRules;

/**
 * Injects into {@link Ability#canUnlock(LivingEntity)} to additionally require the
 * experience defined by {@link SkillTreeProgressionRules} when the progression GUI is
 * enabled. Creative-mode players are exempt.
 */
@Mixin(value = Ability.class, remap = false)
public abstract class AbilityExperienceUnlockMixin {

    @Inject(method = "canUnlock", at = @At("RETURN"), cancellable = true)
    private void sorceryAgeIncarnation$applyExperienceGate(LivingEntity owner, CallbackInfoReturnable<Boolean> cir) {
        if (!ConfigHolder.SERVER.progressionGuiEnabled.get()) {
            return;
        }

        // A refused unlock stays refused, so the experience check only matters when the result is
        // true.
        if (!cir.getReturnValue()) {
            return;
        }

        if (owner instanceof Player player && player.m_150110_().f_35937_) {
            return;
        }

        // An owner without the sorcerer capability keeps the original result instead of being
        // blocked.
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return;
        }

        // The mixin is applied onto Ability, so this cast gives the ability whose unlock is being
        // checked.
        Ability self = (Ability) (Object) this;
        if (!SkillTreeProgressionRules.hasRequiredExperienceForUnlock(self, owner, cap)) {
            cir.setReturnValue(false);
        }
    }
}
