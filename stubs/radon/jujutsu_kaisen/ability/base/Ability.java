// Stand-in for the Jujutsu Kaisen mod's Ability: a registered cursed-energy ability.
package radon.jujutsu_kaisen.ability.base;

public abstract class Ability {
    public enum Status {
        SUCCESS,
        FAILURE
    }

    /** An ability that attacks, and so goes on cooldown. */
    public interface IAttack {
    }
}
