// Stand-in for the Jujutsu Kaisen mod's JujutsuType: what kind of being a sorcerer is.
package radon.jujutsu_kaisen.capability.data.sorcerer;

public enum JujutsuType {
    SORCERER,
    CURSE
}
