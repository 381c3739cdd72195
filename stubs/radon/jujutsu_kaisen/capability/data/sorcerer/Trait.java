// Stand-in for the Jujutsu Kaisen mod's Trait: the sorcerer traits the addon names.
package radon.jujutsu_kaisen.capability.data.sorcerer;

import net.minecraft.network.chat.Component;

public enum Trait {
    SIX_EYES("Six Eyes"),
    VESSEL("Vessel"),
    INCARNATED("Incarnated");

    private final String name;

    Trait(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
