/*
 * Redirects a SorcererData's technique queries to the vessel that an incarnated player controls.
 * The getTechnique, hasTechnique, getTechniques and isUnlocked injections share private resolvers.
 * These first require IncarnationDataUtil to report both vessel-technique use and an incarnated
 * soul, with m_5833_() false. They then read one of three sources: client-synced state, the live
 * vessel's SorcererData capability, or a cached offline technique. Each query tries the client set
 * on the f_46443_ side, then the vessel capability, then the single vessel technique. When nothing
 * resolves, the original method's result stands.
 */
package radon.sorcery_age_incarnation.mixin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mixin(value = SorcererData.class, remap = false)
public abstract class SorcererDataTechniqueMixin {
    /**
     * The entity owning this SorcererData; every resolver returns null unless it is a Player, so
     * non-player owners keep the base behaviour.
     */
    @Shadow private LivingEntity owner;

    /**
     * Cancels at HEAD only when a vessel technique resolves; a null result lets the original
     * getTechnique run untouched.
     */
    @Inject(method = "getTechnique", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$useVesselTechnique(CallbackInfoReturnable<CursedTechnique> cir) {
        CursedTechnique vesselTechnique = sorceryAgeIncarnation$resolveActiveVesselTechnique();
        if (vesselTechnique != null) {
            cir.setReturnValue(vesselTechnique);
        }
    }

    @Inject(method = "hasTechnique", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$hasVesselTechnique(CursedTechnique requested, CallbackInfoReturnable<Boolean> cir) {
        if (!(this.owner instanceof Player incarnated)) {
            return;
        }

        // On the f_46443_ branch only the client-built set is consulted; if it is null the method
        // returns without cancelling, so the capability and single-technique paths below are never
        // tried there.
        if (incarnated.m_9236_().f_46443_) {
            Set<CursedTechnique> activeClientTechniques = sorceryAgeIncarnation$resolveActiveClientTechniqueSet(incarnated);
            if (activeClientTechniques != null) {
                cir.setReturnValue(activeClientTechniques.contains(requested));
            }
            return;
        }

        // Prefers the whole vessel capability, so any technique the vessel holds counts, not only
        // its primary one.
        ISorcererData vesselCap = sorceryAgeIncarnation$resolveActiveVesselCap(incarnated);
        if (vesselCap != null) {
            cir.setReturnValue(vesselCap.hasTechnique(requested));
            return;
        }

        // Fallback when no vessel capability resolves, such as during offline possession: only the
        // single resolved technique matches, compared by identity.
        CursedTechnique vesselTechnique = sorceryAgeIncarnation$resolveActiveVesselTechnique();
        if (vesselTechnique == null) {
            return;
        }

        cir.setReturnValue(requested == vesselTechnique);
    }

    /**
     * Injects at RETURN, so the original set is computed first and then replaced; with no active
     * vessel it is returned unchanged.
     */
    @Inject(method = "getTechniques", at = @At("RETURN"), cancellable = true)
    private void sorceryAgeIncarnation$getSwappedTechniqueSet(CallbackInfoReturnable<Set<CursedTechnique>> cir) {
        if (this.owner instanceof Player incarnated) {
            if (incarnated.m_9236_().f_46443_) {
                Set<CursedTechnique> activeClientTechniques = sorceryAgeIncarnation$resolveActiveClientTechniqueSet(incarnated);
                if (activeClientTechniques != null) {
                    cir.setReturnValue(activeClientTechniques);
                }
                return;
            }

            ISorcererData vesselCap = sorceryAgeIncarnation$resolveActiveVesselCap(incarnated);
            if (vesselCap != null) {
                // Wraps the vessel's techniques in a new HashSet, so mutating the returned set
                // leaves the vessel capability's collection alone.
                cir.setReturnValue(new HashSet<>(vesselCap.getTechniques()));
                return;
            }
        }

        // Also reached for non-player owners, but resolveActiveVesselTechnique returns null for
        // them, so nothing changes.
        CursedTechnique vesselTechnique = sorceryAgeIncarnation$resolveActiveVesselTechnique();
        if (vesselTechnique == null) {
            return;
        }
        // Example: with vessel technique T resolved, the result is exactly {T}, whatever the
        // original set held.
        Set<CursedTechnique> techniques = new HashSet<>();
        techniques.add(vesselTechnique);
        cir.setReturnValue(techniques);
    }

    @Inject(method = "isUnlocked", at = @At("HEAD"), cancellable = true)
    private void sorceryAgeIncarnation$unlockVesselTechniqueAbilities(Ability ability, CallbackInfoReturnable<Boolean> cir) {
        if (!(this.owner instanceof Player incarnated)) {
            return;
        }

        // On the f_46443_ branch an ability is unlocked only if its technique is in the client
        // set; abilities whose getTechnique is null keep the original answer.
        if (incarnated.m_9236_().f_46443_) {
            Set<CursedTechnique> activeClientTechniques = sorceryAgeIncarnation$resolveActiveClientTechniqueSet(incarnated);
            CursedTechnique abilityTechnique = JJKAbilities.getTechnique(ability);
            if (activeClientTechniques != null && abilityTechnique != null) {
                cir.setReturnValue(activeClientTechniques.contains(abilityTechnique));
            }
            return;
        }

        ISorcererData vesselCap = sorceryAgeIncarnation$resolveActiveVesselCap(incarnated);
        if (vesselCap != null) {
            // With the vessel entity available, unlocking follows JJKAbilities.getAbilities for
            // the vessel rather than technique membership.
            Player vessel = sorceryAgeIncarnation$resolveActiveVesselPlayer(incarnated);
            if (vessel != null) {
                cir.setReturnValue(JJKAbilities.getAbilities(vessel).contains(ability));
                return;
            }

            // Used when the capability resolved but the entity lookup did not: unlock by whether
            // the vessel capability holds the ability's technique.
            CursedTechnique abilityTechniqueFromVessel = JJKAbilities.getTechnique(ability);
            if (abilityTechniqueFromVessel != null) {
                cir.setReturnValue(vesselCap.hasTechnique(abilityTechniqueFromVessel));
                return;
            }
        }

        // Last resort compares the ability's technique with the single resolved vessel technique;
        // abilities with no technique fall through to the original check.
        CursedTechnique abilityTechnique = JJKAbilities.getTechnique(ability);
        if (abilityTechnique == null) {
            return;
        }

        CursedTechnique vesselTechnique = sorceryAgeIncarnation$resolveActiveVesselTechnique();
        if (vesselTechnique == null) {
            return;
        }

        if (abilityTechnique != null) {
            cir.setReturnValue(abilityTechnique == vesselTechnique);
        }
    }

    @Unique
    private CursedTechnique sorceryAgeIncarnation$resolveActiveVesselTechnique() {
        if (!(this.owner instanceof Player incarnated)) {
            return null;
        }

        if (!IncarnationDataUtil.isUsingVesselTechnique(incarnated) || !IncarnationDataUtil.isIncarnatedSoul(incarnated)
                || incarnated.m_5833_()) {
            return null;
        }

        if (incarnated.m_9236_().f_46443_) {
            if (!ClientIncarnationState.isUsingVesselTechnique() || !ClientIncarnationState.isIncarnated()) {
                return null;
            }
            CursedTechnique synced = ClientIncarnationState.getActiveVesselTechnique();
            if (synced != null) {
                return synced;
            }
            return IncarnationDataUtil.getOfflineVesselTechnique(incarnated);
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null) {
            return null;
        }

        CursedTechnique cachedTechnique = IncarnationDataUtil.getOfflineVesselTechnique(incarnated);
        // Offline possession returns the cached technique without looking up the vessel entity,
        // even when that cache is null.
        if (IncarnationDataUtil.isOfflinePossessing(incarnated)) {
            return cachedTechnique;
        }

        Player vessel = sorceryAgeIncarnation$getVesselPlayer(incarnated, vesselUUID);
        if (vessel == null) {
            return null;
        }

        // Control must match both ways: the vessel must be flagged as controlled and its
        // controller UUID must equal this player's m_20148_(), otherwise a stale vessel UUID
        // grants nothing.
        if (!IncarnationDataUtil.isBeingControlled(vessel)
                || !incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
            return null;
        }

        ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        return vesselCap != null ? vesselCap.getTechnique() : null;
    }

    @Unique
    private ISorcererData sorceryAgeIncarnation$resolveActiveVesselCap(Player incarnated) {
        if (!IncarnationDataUtil.isUsingVesselTechnique(incarnated) || !IncarnationDataUtil.isIncarnatedSoul(incarnated)
                || incarnated.m_5833_()) {
            return null;
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null) {
            return null;
        }

        Player vessel = sorceryAgeIncarnation$getVesselPlayer(incarnated, vesselUUID);
        if (vessel == null) {
            return null;
        }

        if (!incarnated.m_9236_().f_46443_) {
            if (!IncarnationDataUtil.isBeingControlled(vessel)
                    || !incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
                return null;
            }
        }

        return vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
    }

    @Unique
    private Player sorceryAgeIncarnation$resolveActiveVesselPlayer(Player incarnated) {
        if (!IncarnationDataUtil.isUsingVesselTechnique(incarnated) || !IncarnationDataUtil.isIncarnatedSoul(incarnated)
                || incarnated.m_5833_()) {
            return null;
        }

        UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
        if (vesselUUID == null) {
            return null;
        }

        Player vessel = sorceryAgeIncarnation$getVesselPlayer(incarnated, vesselUUID);
        if (vessel == null) {
            return null;
        }

        if (!incarnated.m_9236_().f_46443_) {
            if (!IncarnationDataUtil.isBeingControlled(vessel)
                    || !incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel))) {
                return null;
            }
        }

        return vessel;
    }

    @Unique
    private Set<CursedTechnique> sorceryAgeIncarnation$resolveActiveClientTechniqueSet(Player incarnated) {
        if (!IncarnationDataUtil.isUsingVesselTechnique(incarnated) || !IncarnationDataUtil.isIncarnatedSoul(incarnated)
                || incarnated.m_5833_()) {
            return null;
        }

        Set<CursedTechnique> techniques = new HashSet<>();
        CursedTechnique base = ClientIncarnationState.getActiveVesselTechnique();
        if (base == null) {
            base = IncarnationDataUtil.getOfflineVesselTechnique(incarnated);
        }
        if (base != null) {
            techniques.add(base);
        }

        ISorcererData localCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (localCap != null) {
            // The three extra techniques are read from the serialized NBT; duplicates collapse in
            // the HashSet.
            CompoundTag nbt = localCap.serializeNBT();
            CursedTechnique copied = sorceryAgeIncarnation$readTechniqueOrdinal(nbt, "current_copied");
            if (copied != null) {
                techniques.add(copied);
            }
            CursedTechnique stolen = sorceryAgeIncarnation$readTechniqueOrdinal(nbt, "current_stolen");
            if (stolen != null) {
                techniques.add(stolen);
            }
            CursedTechnique additional = sorceryAgeIncarnation$readTechniqueOrdinal(nbt, "additional");
            if (additional != null) {
                techniques.add(additional);
            }
        }

        return techniques;
    }

    @Unique
    private CursedTechnique sorceryAgeIncarnation$readTechniqueOrdinal(CompoundTag nbt, String key) {
        if (!nbt.m_128425_(key, Tag.TAG_INT)) {
            return null;
        }
        int ordinal = nbt.m_128451_(key);
        if (ordinal < 0 || ordinal >= CursedTechnique.values().length) {
            return null;
        }
        return CursedTechnique.values()[ordinal];
    }

    @Unique
    private static Player sorceryAgeIncarnation$getVesselPlayer(Player player, UUID vesselUUID) {
        if (player.m_9236_().f_46443_) {
            return player.m_9236_().m_46003_(vesselUUID);
        }
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null) {
            return serverPlayer.m_20194_().m_6846_().m_11259_(vesselUUID);
        }
        return null;
    }
}
