/*
 * Runs at the head of getSkinTextureLocation and returns early, keeping the player's normal skin,
 * whenever a step yields null. Those steps are: no disguise vessel UUID for this player's id, no
 * client connection, or no entry for the vessel in that connection. Only when all three resolve
 * does it cancel the original lookup and return the entry's skin location.
 */
package radon.sorcery_age_incarnation.mixin.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.sorcery_age_incarnation.client.TakeoverMarkingState;

/**
 * When a player is disguised as a vessel, renders that player with the
 * vessel's skin, as long as the vessel is known to the client's connection.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerSkinMixin {

    @Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$useVesselSkin(CallbackInfoReturnable<ResourceLocation> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        UUID disguiseVesselUUID = TakeoverMarkingState.getDisguiseVesselUUID(self.m_20148_());
        if (disguiseVesselUUID == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) {
            return;
        }
        PlayerInfo vesselInfo = mc.m_91403_().m_104949_(disguiseVesselUUID);
        if (vesselInfo == null) {
            return;
        }
        cir.setReturnValue(vesselInfo.m_105337_());
    }
}
