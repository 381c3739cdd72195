// Stand-in for the Jujutsu Kaisen mod's Ability: a registered cursed-energy ability with its cost, the
// skill points it takes to unlock, how it activates and what it does when used.
package radon.jujutsu_kaisen.ability.base;

import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.config.ConfigHolder;

public abstract class Ability {
    public enum Status {
        SUCCESS,
        FAILURE,
        ENERGY
    }

    public enum ActivationType {
        INSTANT,
        TOGGLED
    }

    /** An ability that attacks, and so goes on cooldown. */
    public interface IAttack {
    }

    private final float cost;
    private final int pointsCost;
    private final ActivationType activationType;

    protected Ability(float cost, int pointsCost, ActivationType activationType) {
        this.cost = cost;
        this.pointsCost = pointsCost;
        this.activationType = activationType;
    }

    /** The cursed energy one use costs before the owner's traits change it. */
    public float getCost(LivingEntity owner) {
        return cost;
    }

    /** What a use costs the owner: Six Eyes multiplies the cost of techniques and domains by the server's sixEyesMult. */
    public float getRealCost(LivingEntity owner, float cost) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap != null && cap.hasTrait(Trait.SIX_EYES) && (isTechnique() || isDomain())) {
            return cost * ConfigHolder.SERVER.sixEyesMult.get().floatValue();
        }
        return cost;
    }

    /** The skill points unlocking it takes. */
    public int getRealPointsCost(LivingEntity owner) {
        return pointsCost;
    }

    public ActivationType getActivationType(LivingEntity owner) {
        return activationType;
    }

    /** One of a technique's abilities. */
    public boolean isTechnique() {
        return JJKAbilities.getTechnique(this) != null;
    }

    public boolean isDomain() {
        return false;
    }

    /** The owner may unlock it: not yet unlocked, enough skill points, and, for a technique's ability, the technique. */
    public boolean canUnlock(LivingEntity owner) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null || cap.isUnlocked(this) || cap.getSkillPoints() < getRealPointsCost(owner)) {
            return false;
        }
        CursedTechnique technique = JJKAbilities.getTechnique(this);
        return technique == null || cap.hasTechnique(technique);
    }

    /** What a use does, once it is paid for; the stand-in's abilities do nothing more unless they say so. */
    public void run(LivingEntity owner) {
    }
}
