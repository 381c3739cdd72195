// Stand-in for the Jujutsu Kaisen mod's ServerChantHandler: a chant a player says counts toward the ability
// it is one of the chants of (ISorcererData.getFirstChants), among the abilities the player can use or has
// toggled on; chants of one ability said one after another add up, a chant of another ability starts over.
package radon.jujutsu_kaisen.chant;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;

public class ServerChantHandler {
    private record Chanting(Ability ability, int count) {
    }

    private static final Map<LivingEntity, Chanting> CHANTING = Collections.synchronizedMap(new WeakHashMap<>());

    public static void onChant(ServerPlayer owner, String chant) {
        ISorcererData cap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) {
            return;
        }
        String said = chant.toLowerCase(Locale.ROOT).trim();
        Set<Ability> abilities = new LinkedHashSet<>(cap.getToggled());
        abilities.addAll(JJKAbilities.getAbilities(owner));
        for (Ability ability : abilities) {
            if (cap.getFirstChants(ability).stream().anyMatch(own -> own.toLowerCase(Locale.ROOT).trim().equals(said))) {
                Chanting last = CHANTING.get(owner);
                CHANTING.put(owner, new Chanting(ability, last != null && last.ability() == ability ? last.count() + 1 : 1));
                return;
            }
        }
    }
}
