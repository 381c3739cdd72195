/*
 * On the client, when TakeoverMarkingState records a disguise vessel for a player's UUID, replaces
 * that player's getName result with the vessel's profile name. The name is looked up first from a
 * player in the loaded level and then from the connection's player list. If neither gives a
 * non-blank name, the original getName runs unchanged.
 */
package radon.sorcery_age_incarnation.mixin.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.sorcery_age_incarnation.client.TakeoverMarkingState;

@Mixin(Player.class)
public abstract class PlayerNameDisguiseMixin {
    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$useVesselName(CallbackInfoReturnable<Component> cir) {
        Player self = (Player) (Object) this;
        // A null vessel UUID means the player is not disguised, so the normal name is kept.
        UUID vesselUUID = TakeoverMarkingState.getDisguiseVesselUUID(self.m_20148_());

        if (vesselUUID == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        String vesselName = null;

        // The level is null outside a world, and the vessel may not be loaded as an entity, hence
        // the fallback to the player list.
        if (minecraft.f_91073_ != null) {
            Player vessel = minecraft.f_91073_.m_46003_(vesselUUID);

            if (vessel != null) {
                vesselName = vessel.m_36316_().getName();
            }
        }

        if (vesselName == null && minecraft.m_91403_() != null) {
            PlayerInfo vesselInfo = minecraft.m_91403_().m_104949_(vesselUUID);

            if (vesselInfo != null) {
                vesselName = vesselInfo.m_105312_().getName();
            }
        }

        if (vesselName != null && !vesselName.isBlank()) {
            // Setting the return value cancels the original method and yields the vessel name as
            // plain literal text.
            cir.setReturnValue(Component.m_237113_(vesselName));
        }
    }
}
