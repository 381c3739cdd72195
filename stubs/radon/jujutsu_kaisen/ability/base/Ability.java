// Stand-in for the Jujutsu Kaisen mod's Ability: a registered cursed-energy ability with its cost, the
// skill points it takes to unlock, its place in the skill tree (the parent, and other abilities, that
// must be unlocked first), how it activates and what it does when used.
package radon.jujutsu_kaisen.ability.base;

import java.util.List;

import net.minecraft.network.chat.Component;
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

    /** Its name: the words of its id, capitalised. */
    public Component getName() {
        StringBuilder name = new StringBuilder();
        for (String word : JJKAbilities.getKey(this).getPath().split("_")) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    /** The ability before it in the skill tree, which must be unlocked first; null for a root. */
    public Ability getParent(LivingEntity owner) {
        return null;
    }

    /** Other abilities that must be unlocked first. */
    public List<Ability> getRequirements() {
        return List.of();
    }

    public boolean isUnlocked(LivingEntity owner) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        return cap != null && cap.isUnlocked(this);
    }

    /** Out of the owner's reach: a technique's ability while the owner lacks the technique. */
    public boolean isBlocked(LivingEntity owner) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        CursedTechnique technique = JJKAbilities.getTechnique(this);
        return technique != null && (cap == null || !cap.hasTechnique(technique));
    }

    /** The owner may unlock it: not yet unlocked, not blocked, its parent and requirements unlocked, and enough skill points. */
    public boolean canUnlock(LivingEntity owner) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null || cap.isUnlocked(this) || cap.getSkillPoints() < getRealPointsCost(owner) || isBlocked(owner)) {
            return false;
        }
        Ability parent = getParent(owner);
        return (parent == null || parent.isUnlocked(owner)) && getRequirements().stream().allMatch(required -> required.isUnlocked(owner));
    }

    /** What a use does, once it is paid for; the stand-in's abilities do nothing more unless they say so. */
    public void run(LivingEntity owner) {
    }
}
