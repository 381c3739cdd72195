/*
 * Cancels addPairing before it runs whenever InnateDomainDuelManager.shouldBlockTracking says so.
 * The server then does not pair this entity with that observing player.
 */
package radon.sorcery_age_incarnation.mixin;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

@Mixin(ServerEntity.class)
public abstract class ServerEntityTrackingMixin {
    /**
     * Shadowed entity that this ServerEntity wraps; it is passed to the check as the tracked
     * entity.
     */
    @Shadow
    @Final
    private Entity f_8510_;

    @Inject(method = "addPairing", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$filterSeveranceTracking(ServerPlayer observer, CallbackInfo ci) {
        if (InnateDomainDuelManager.shouldBlockTracking(observer, this.f_8510_)) {
            ci.cancel();
        }
    }
}
