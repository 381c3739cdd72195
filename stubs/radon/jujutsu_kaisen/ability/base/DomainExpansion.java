// Stand-in for the Jujutsu Kaisen mod's DomainExpansion: a technique's domain ability.
package radon.jujutsu_kaisen.ability.base;

import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.entity.DomainExpansionEntity;

public class DomainExpansion extends Ability {
    public DomainExpansion(float cost, int pointsCost) {
        super(cost, pointsCost, ActivationType.INSTANT);
    }

    @Override
    public boolean isDomain() {
        return true;
    }

    /** Expands the domain where its owner stands. */
    @Override
    public void run(LivingEntity owner) {
        owner.level().addFreshEntity(new DomainExpansionEntity(owner));
    }
}
