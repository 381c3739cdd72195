// Stand-in for the Jujutsu Kaisen mod's AbilityHandler: using an ability, as JJK does when its key is
// pressed: it must be unlocked (and its technique held), is paid for in cursed energy, then runs or
// toggles.
package radon.jujutsu_kaisen.ability;

import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;

public class AbilityHandler {
    public static Ability.Status trigger(LivingEntity owner, Ability ability) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null || !cap.isUnlocked(ability)) {
            return Ability.Status.FAILURE;
        }
        CursedTechnique technique = JJKAbilities.getTechnique(ability);
        if (technique != null && !cap.hasTechnique(technique)) {
            return Ability.Status.FAILURE;
        }
        boolean toggled = ability.getActivationType(owner) == Ability.ActivationType.TOGGLED;
        // Toggling off is free.
        if (toggled && cap.hasToggled(ability)) {
            cap.toggle(ability);
            return Ability.Status.SUCCESS;
        }
        float cost = ability.getRealCost(owner, ability.getCost(owner));
        if (cap.getEnergy() < cost) {
            return Ability.Status.ENERGY;
        }
        cap.useEnergy(cost);
        if (toggled) {
            cap.toggle(ability);
        } else {
            ability.run(owner);
        }
        return Ability.Status.SUCCESS;
    }
}
