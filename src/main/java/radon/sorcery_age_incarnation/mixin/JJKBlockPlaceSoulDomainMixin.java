/*
 * Cancels JJK's onBlockPlace handler at its start whenever the place event happens in the soul
 * dimension, so none of that handler's logic applies there. Events on non-server levels or in
 * other dimensions go through unchanged.
 */
package radon.sorcery_age_incarnation.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.BlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.jujutsu_kaisen.event.JJKEventHandler;
import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

@Mixin(value = JJKEventHandler.JJKEventHandlerForgeEvents.class, remap = false)
public abstract class JJKBlockPlaceSoulDomainMixin {

    @Inject(method = "onBlockPlace", at = @At("HEAD"), cancellable = true)
    private static void sorceryAgeIncarnation$allowSoulDomainPlacement(BlockEvent.EntityPlaceEvent event, CallbackInfo ci) {
        // Only a ServerLevel can be tested against the soul dimension, so other level types keep
        // JJK's handling.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!InnateDomainDuelManager.isSoulDimension(level)) {
            return;
        }
        // Skip JJK's block place handling inside the innate domain soul dimension
        ci.cancel();
    }
}
