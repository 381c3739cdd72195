// Stand-in for the Jujutsu Kaisen mod's DomainExpansion: a technique's domain ability.
package radon.jujutsu_kaisen.ability.base;

public class DomainExpansion extends Ability {
}
