// Stand-in for Minecraft's DamageSources: the damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic", null, false);
    }

    public DamageSource genericKill() {
        return new DamageSource("genericKill", null, true);
    }

    public DamageSource playerAttack(Entity attacker) {
        return new DamageSource("player", attacker, false);
    }
}
