// Stand-in for the Jujutsu Kaisen mod's DomainExpansionEntity: the domain its owner expands, standing
// where it was cast.
package radon.jujutsu_kaisen.entity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.JujutsuKaisen;

public class DomainExpansionEntity extends Entity {
    private final LivingEntity owner;

    public DomainExpansionEntity(LivingEntity owner) {
        super(owner.level(), UUID.randomUUID());
        this.owner = owner;
        setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    @Override
    public EntityType<?> getType() {
        return JujutsuKaisen.DOMAIN_EXPANSION.get();
    }

    public LivingEntity getOwner() {
        return owner;
    }
}
