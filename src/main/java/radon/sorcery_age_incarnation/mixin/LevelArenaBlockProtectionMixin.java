/*
 * Refuses block changes at protected arena positions in a ServerLevel by making setBlock return
 * false before anything is written.
 */
package radon.sorcery_age_incarnation.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

@Mixin(Level.class)
public abstract class LevelArenaBlockProtectionMixin {

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$blockArenaStateChanges(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        if (pos == null || state == null) {
            return;
        }
        // The mixin targets Level but acts only for the server subclass, so client levels are
        // never blocked.
        if (!((Object) this instanceof ServerLevel level)) {
            return;
        }

        // Writing a block's current state back is not a change, so it is allowed even inside the
        // arena and is not reported as a failure.
        BlockState current = level.m_8055_(pos);
        if (current == state || current.equals(state)) {
            return;
        }
        if (!InnateDomainDuelManager.isProtectedArenaBlock(level, pos)) {
            return;
        }
        cir.setReturnValue(false);
    }
}
