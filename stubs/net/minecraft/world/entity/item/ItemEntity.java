// Stand-in for Minecraft's ItemEntity: an item stack lying in the level, which despawns when its
// life runs out (after Forge's expire event) and is destroyed by enough damage.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;

public class ItemEntity extends Entity {
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item;
    private int age;
    private int lifespan = 6000;
    private int health = 5;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, UUID.randomUUID());
        this.item = item;
        setPos(x, y, z);
    }

    @Override
    public EntityType<?> getType() {
        return EntityType.ITEM;
    }

    public ItemStack getItem() {
        return item;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return getItem();
    }

    public void setUnlimitedLifetime() {
        age = INFINITE_LIFETIME;
    }

    /** setUnlimitedLifetime */
    public void m_149678_() {
        setUnlimitedLifetime();
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() && !source.bypassesInvulnerability()) {
            return false;
        }
        // Minecraft truncates after subtracting: 0.5 damage takes health 5 to 4 there, but leaves
        // 5 here.
        health -= (int) amount;
        if (health <= 0) {
            discard();
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || age == INFINITE_LIFETIME || ++age < lifespan) {
            return;
        }
        ItemExpireEvent event = new ItemExpireEvent(this, 0);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            lifespan += event.getExtraLife();
        } else {
            discard();
        }
    }
}
