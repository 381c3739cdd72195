// Stand-in for the Jujutsu Kaisen mod's BodySteal: Brain Transplant's move into the body of the
// nearest other sorcerer within reach. The stand-in models what a steal does to traits: check settles
// them, the mind shedding the body traits of the body it left and taking those of its new body.
package radon.jujutsu_kaisen.ability.body_swap;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;

public class BodySteal extends Ability {
    private static final double RANGE = 4.0D;
    /** Traits of a body rather than of a mind. */
    private static final Set<Trait> BODY_TRAITS = EnumSet.of(Trait.SIX_EYES, Trait.VESSEL);

    public BodySteal() {
        super(30.0F, 2, ActivationType.INSTANT);
    }

    @Override
    public void run(LivingEntity owner) {
        LivingEntity body = null;
        for (Entity entity : owner.level().getEntities()) {
            if (entity != owner && entity instanceof LivingEntity living && living.getCapability(SorcererDataHandler.INSTANCE).isPresent()
                    && owner.distanceToSqr(living) <= RANGE * RANGE && (body == null || owner.distanceToSqr(living) < owner.distanceToSqr(body))) {
                body = living;
            }
        }
        if (body != null) {
            check(owner, body);
        }
    }

    /** Settles the owner's traits for its new body. */
    public static void check(LivingEntity owner, LivingEntity body) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElseThrow();
        ISorcererData bodyCap = body.getCapability(SorcererDataHandler.INSTANCE).resolve().orElseThrow();
        for (Trait trait : cap.getTraits()) {
            if (BODY_TRAITS.contains(trait) && !bodyCap.hasTrait(trait)) {
                cap.removeTrait(trait);
            }
        }
        for (Trait trait : bodyCap.getTraits()) {
            if (BODY_TRAITS.contains(trait)) {
                cap.addTrait(trait);
            }
        }
    }
}
