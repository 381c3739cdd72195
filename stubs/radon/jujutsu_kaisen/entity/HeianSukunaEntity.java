// Stand-in for the Jujutsu Kaisen mod's HeianSukunaEntity: Sukuna in his Heian-era form, a living
// entity that can be fought and killed.
package radon.jujutsu_kaisen.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import radon.jujutsu_kaisen.JujutsuKaisen;

public class HeianSukunaEntity extends LivingEntity {
    public HeianSukunaEntity(Level level) {
        super(level, UUID.randomUUID());
    }

    @Override
    public EntityType<?> getType() {
        return JujutsuKaisen.HEIAN_SUKUNA.get();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
    }
}
