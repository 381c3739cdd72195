// Stand-in for the Jujutsu Kaisen mod's CursedTechnique: the techniques the addon names, each with
// its display name and domain (if it has one).
package radon.jujutsu_kaisen.capability.data.sorcerer;

import net.minecraft.network.chat.Component;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;

public enum CursedTechnique {
    BRAIN_TRANSPLANT("Brain Transplant"),
    IDLE_TRANSFIGURATION("Idle Transfiguration");

    private final String name;

    CursedTechnique(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Ability getDomain() {
        return this == IDLE_TRANSFIGURATION ? JJKAbilities.IDLE_TRANSFIGURATION_DOMAIN.get() : null;
    }
}
