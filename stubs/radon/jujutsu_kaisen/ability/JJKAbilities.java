// Stand-in for the Jujutsu Kaisen mod's JJKAbilities: the ability registry, by id, with the technique
// each technique ability belongs to, the abilities an owner can use, and every ability (for the
// skill tree).
package radon.jujutsu_kaisen.ability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.ability.base.DomainExpansion;
import radon.jujutsu_kaisen.ability.body_swap.BodySteal;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;

public class JJKAbilities {
    private static final Map<ResourceLocation, Ability> ABILITIES = new LinkedHashMap<>();
    private static final Map<Ability, CursedTechnique> TECHNIQUES = new HashMap<>();

    public static final Supplier<Ability> IDLE_TRANSFIGURATION = register("idle_transfiguration",
            new Ability(20.0F, 1, Ability.ActivationType.INSTANT) {}, CursedTechnique.IDLE_TRANSFIGURATION);
    public static final Supplier<Ability> IDLE_TRANSFIGURATION_DOMAIN = register("idle_transfiguration_domain",
            new DomainExpansion(60.0F, 3), CursedTechnique.IDLE_TRANSFIGURATION);
    public static final Supplier<Ability> BODY_STEAL = register("body_steal", new BodySteal(), CursedTechnique.BRAIN_TRANSPLANT);
    public static final Supplier<Ability> DOMAIN_AMPLIFICATION = register("domain_amplification",
            new Ability(10.0F, 2, Ability.ActivationType.INSTANT) {}, null);
    public static final Supplier<Ability> MYTHICAL_BEAST_AMBER = register("mythical_beast_amber",
            new Ability(50.0F, 3, Ability.ActivationType.TOGGLED) {}, null);

    public static final Supplier<Ability> SIMPLE_DOMAIN = register("simple_domain",
            new Ability(15.0F, 2, Ability.ActivationType.TOGGLED) {
                @Override
                public Ability getParent(LivingEntity owner) {
                    return DOMAIN_AMPLIFICATION.get();
                }
            }, null);
    public static final Supplier<Ability> RCT1 = register("rct1", new Ability(5.0F, 2, Ability.ActivationType.TOGGLED) {}, null);
    public static final Supplier<Ability> RCT2 = register("rct2",
            new Ability(10.0F, 3, Ability.ActivationType.TOGGLED) {
                @Override
                public Ability getParent(LivingEntity owner) {
                    return RCT1.get();
                }
            }, null);
    public static final Supplier<Ability> CURSED_ENERGY_FLOW = register("cursed_energy_flow",
            new Ability(1.0F, 1, Ability.ActivationType.TOGGLED) {}, null);

    private static Supplier<Ability> register(String name, Ability ability, CursedTechnique technique) {
        ABILITIES.put(new ResourceLocation("jujutsu_kaisen", name), ability);
        if (technique != null) {
            TECHNIQUES.put(ability, technique);
        }
        return () -> ability;
    }

    public static ResourceLocation getKey(Ability ability) {
        for (Map.Entry<ResourceLocation, Ability> entry : ABILITIES.entrySet()) {
            if (entry.getValue() == ability) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static Ability getValue(ResourceLocation key) {
        return ABILITIES.get(key);
    }

    /** The technique a technique ability belongs to; null for any other. */
    public static CursedTechnique getTechnique(Ability ability) {
        return TECHNIQUES.get(ability);
    }

    /** Every registered ability, in the order registered. */
    public static List<Ability> getAbilities() {
        return new ArrayList<>(ABILITIES.values());
    }

    /** What the owner can use: its unlocked abilities, a technique's only while it has that technique. */
    public static List<Ability> getAbilities(LivingEntity owner) {
        List<Ability> abilities = new ArrayList<>();
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return abilities;
        }
        for (Ability ability : ABILITIES.values()) {
            CursedTechnique technique = getTechnique(ability);
            if (cap.isUnlocked(ability) && (technique == null || cap.hasTechnique(technique))) {
                abilities.add(ability);
            }
        }
        return abilities;
    }
}
