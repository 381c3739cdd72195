/*
 * Replaces the game profile returned for server players in two cases, keeping the player's own
 * UUID both times. An offline-possessing player gets a new profile named after the stored disguise
 * name, with no properties. An incarnated soul that is controlling its online vessel gets the
 * vessel's name and a copy of the vessel profile's properties. In every other case the real
 * profile is returned.
 */
package radon.sorcery_age_incarnation.mixin;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mixin(Player.class)
public abstract class ServerPlayerMixin {

    @Inject(method = "getGameProfile", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$spoofVesselProfile(CallbackInfoReturnable<GameProfile> cir) {
        if (!((Object) this instanceof ServerPlayer self)) {
            return;
        }
        // With m_20194_ null, neither branch runs and the real profile stands.
        if (self.m_20194_() == null) {
            return;
        }

        if (IncarnationDataUtil.isOfflinePossessing(self)) {
            String disguiseName = IncarnationDataUtil.getOfflineDisguiseName(self);
            if (disguiseName == null || disguiseName.isBlank()) {
                return;
            }
            cir.setReturnValue(createSpoofedProfile(self.m_20148_(), disguiseName, null));
            return;
        }

        if (!IncarnationDataUtil.isIncarnatedSoul(self) || self.m_5833_()) {
            return;
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(self);
        if (vesselUUID == null) {
            return;
        }

        ServerPlayer vessel = self.m_20194_().m_6846_().m_11259_(vesselUUID);
        if (vessel == null) {
            return;
        }
        if (!IncarnationDataUtil.isBeingControlled(vessel)) {
            return;
        }
        // The vessel must be controlled by this very player; another soul controlling the same
        // vessel does not change this player's profile.
        if (!self.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            return;
        }

        cir.setReturnValue(createSpoofedProfile(self.m_20148_(), vessel.m_36316_().getName(), vessel.m_36316_()));
    }

    /**
     * Properties are copied only when a source profile is given; null gives a bare profile holding
     * just the UUID and name.
     */
    private static GameProfile createSpoofedProfile(UUID uuid, String name, GameProfile sourceProfile) {
        GameProfile spoofedProfile = new GameProfile(uuid, name);
        if (sourceProfile != null) {
            spoofedProfile.getProperties().putAll(sourceProfile.getProperties());
        }
        return spoofedProfile;
    }
}
