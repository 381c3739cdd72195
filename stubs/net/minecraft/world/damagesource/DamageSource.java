// Stand-in for Minecraft's DamageSource: what hurt an entity, named by its damage type.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity getEntity, boolean bypassesInvulnerability) {
    /** getEntity */
    public Entity m_7639_() {
        return getEntity;
    }
}
