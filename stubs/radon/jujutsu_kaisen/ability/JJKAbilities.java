// Stand-in for the Jujutsu Kaisen mod's JJKAbilities: the ability registry, by id.
package radon.jujutsu_kaisen.ability;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.ability.base.DomainExpansion;

public class JJKAbilities {
    private static final Map<ResourceLocation, Ability> ABILITIES = new LinkedHashMap<>();

    public static final Ability IDLE_TRANSFIGURATION_DOMAIN = register("idle_transfiguration_domain", new DomainExpansion());

    private static Ability register(String name, Ability ability) {
        ABILITIES.put(new ResourceLocation("jujutsu_kaisen", name), ability);
        return ability;
    }

    public static ResourceLocation getKey(Ability ability) {
        for (Map.Entry<ResourceLocation, Ability> entry : ABILITIES.entrySet()) {
            if (entry.getValue() == ability) {
                return entry.getKey();
            }
        }
        return null;
    }
}
