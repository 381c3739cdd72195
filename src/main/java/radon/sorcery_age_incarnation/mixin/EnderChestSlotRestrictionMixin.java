/*
 * Makes every Slot refuse an IncarnatedFragmentItem stack when the slot's container f_40218_ is a
 * PlayerEnderChestContainer. mayPlace answers false before the normal check runs. Other items and
 * containers fall through to the normal result.
 */
package radon.sorcery_age_incarnation.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;

@Mixin(Slot.class)
public abstract class EnderChestSlotRestrictionMixin {
    /**
     * Shadowed container that the slot belongs to; only its type is checked here.
     */
    @Shadow
    public Container f_40218_;

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void sorcery_age_incarnation$blockEnderChestFragmentInsert(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (this.f_40218_ instanceof PlayerEnderChestContainer && stack.m_41720_() instanceof IncarnatedFragmentItem) {
            cir.setReturnValue(false);
        }
    }
}
