// Stand-in for the Jujutsu Kaisen mod's DomainExpansion: a technique's domain ability.
package radon.jujutsu_kaisen.ability.base;

public class DomainExpansion extends Ability {
    public DomainExpansion(float cost, int pointsCost) {
        super(cost, pointsCost, ActivationType.INSTANT);
    }

    @Override
    public boolean isDomain() {
        return true;
    }
}
