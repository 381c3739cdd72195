/*
 * Copies technique state between two sorcerer data objects in either direction. Both directions
 * share syncCopiedAndStolenState, which reads the copied and stolen technique sets and the current
 * copied and current stolen techniques from each side's serialized NBT. It calls the target's
 * setters only for values that differ. The incarnated-to-vessel direction also copies the main and
 * additional techniques and the trait set, but only when the incarnated side holds Brain
 * Transplant somewhere. Each public method returns whether it wrote anything.
 */
package radon.sorcery_age_incarnation.util;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;

/**
 * Syncs the technique state between a vessel and its incarnated clone.
 */
public final class IncarnationTechniqueStateSyncUtil {
    /**
     * NBT keys read from the serialized data. If they differ from the names the serializer writes,
     * the sets read as empty and the current techniques as null.
     */
    private static final String COPIED_KEY = "copied";
    private static final String STOLEN_KEY = "stolen";
    private static final String CURRENT_COPIED_KEY = "current_copied";
    private static final String CURRENT_STOLEN_KEY = "current_stolen";

    private IncarnationTechniqueStateSyncUtil() {
    }

    /**
     * Synchronization of the "state" of techniques of the vessel to the incarnated.
     * Returns whether a change was made.
     */
    public static boolean syncVesselTechniqueDataToIncarnated(ISorcererData vesselCap, ISorcererData incarnatedCap) {
        return syncCopiedAndStolenState(vesselCap, incarnatedCap);
    }

    /**
     * Synchronization of the "state" of techniques from the incarnated to the vessel.
     * Technique, additional technique and traits are only synced when the incarnated has Brain Transplant.
     * Returns whether a change was made.
     */
    public static boolean syncIncarnatedTechniqueDataToVessel(ISorcererData incarnatedCap, ISorcererData vesselCap) {
        // Copied and stolen state is synced whether or not Brain Transplant is held.
        boolean changed = syncCopiedAndStolenState(incarnatedCap, vesselCap);

        if (!hasBrainTransplantState(incarnatedCap)) {
            return changed;
        }

        if (!Objects.equals(vesselCap.getTechnique(), incarnatedCap.getTechnique())) {
            vesselCap.setTechnique(incarnatedCap.getTechnique());
            changed = true;
        }

        if (!Objects.equals(vesselCap.getAdditional(), incarnatedCap.getAdditional())) {
            vesselCap.setAdditional(incarnatedCap.getAdditional());
            changed = true;
        }

        // The vessel's new traits are the incarnated traits without INCARNATED, plus VESSEL only
        // if the vessel already has it. Example: incarnated {INCARNATED, A} and a vessel with
        // VESSEL gives {A, VESSEL}.
        Set<Trait> desiredTraits = new LinkedHashSet<>(incarnatedCap.getTraits());
        desiredTraits.remove(Trait.INCARNATED);
        if (vesselCap.hasTrait(Trait.VESSEL)) {
            desiredTraits.add(Trait.VESSEL);
        }

        // Set equality ignores order, so an equal trait set in a different order causes no write.
        if (!desiredTraits.equals(vesselCap.getTraits())) {
            vesselCap.setTraits(desiredTraits);
            changed = true;
        }

        return changed;
    }

    private static boolean syncCopiedAndStolenState(ISorcererData source, ISorcererData target) {
        boolean changed = false;

        // Both sides are serialized once, before any setter runs. Each block below compares a
        // different value, so the target snapshot is still valid for the later comparisons.
        CompoundTag sourceNbt = source.serializeNBT();
        CompoundTag targetNbt = target.serializeNBT();

        Set<CursedTechnique> sourceCopied = readTechniqueSet(sourceNbt, COPIED_KEY);
        Set<CursedTechnique> targetCopied = readTechniqueSet(targetNbt, COPIED_KEY);
        if (!Objects.equals(sourceCopied, targetCopied)) {
            // The target is given a new set instance rather than the set read from the source.
            target.setCopies(new LinkedHashSet<>(sourceCopied));
            changed = true;
        }

        Set<CursedTechnique> sourceStolen = readTechniqueSet(sourceNbt, STOLEN_KEY);
        Set<CursedTechnique> targetStolen = readTechniqueSet(targetNbt, STOLEN_KEY);
        if (!Objects.equals(sourceStolen, targetStolen)) {
            target.setStolen(new LinkedHashSet<>(sourceStolen));
            changed = true;
        }

        CursedTechnique sourceCurrentCopied = readCurrentTechnique(sourceNbt, CURRENT_COPIED_KEY);
        CursedTechnique targetCurrentCopied = readCurrentTechnique(targetNbt, CURRENT_COPIED_KEY);
        if (!Objects.equals(sourceCurrentCopied, targetCurrentCopied)) {
            // Null is passed on when the source has no current copied technique.
            target.setCurrentCopied(sourceCurrentCopied);
            changed = true;
        }

        CursedTechnique sourceCurrentStolen = readCurrentTechnique(sourceNbt, CURRENT_STOLEN_KEY);
        CursedTechnique targetCurrentStolen = readCurrentTechnique(targetNbt, CURRENT_STOLEN_KEY);
        if (!Objects.equals(sourceCurrentStolen, targetCurrentStolen)) {
            target.setCurrentStolen(sourceCurrentStolen);
            changed = true;
        }

        return changed;
    }

    /**
     * Checks the four direct getters first and serializes only when none of them is Brain
     * Transplant.
     */
    private static boolean hasBrainTransplantState(ISorcererData cap) {
        if (cap.getTechnique() == CursedTechnique.BRAIN_TRANSPLANT
                || cap.getAdditional() == CursedTechnique.BRAIN_TRANSPLANT
                || cap.getCurrentCopied() == CursedTechnique.BRAIN_TRANSPLANT
                || cap.getCurrentStolen() == CursedTechnique.BRAIN_TRANSPLANT) {
            return true;
        }

        CompoundTag nbt = cap.serializeNBT();
        Set<CursedTechnique> copied = readTechniqueSet(nbt, COPIED_KEY);
        if (copied.contains(CursedTechnique.BRAIN_TRANSPLANT)) {
            return true;
        }

        Set<CursedTechnique> stolen = readTechniqueSet(nbt, STOLEN_KEY);
        return stolen.contains(CursedTechnique.BRAIN_TRANSPLANT);
    }

    private static Set<CursedTechnique> readTechniqueSet(CompoundTag nbt, String key) {
        Set<CursedTechnique> set = new LinkedHashSet<>();
        // A missing key or a value that is not a list gives an empty set, which compares equal to
        // another empty set.
        if (!nbt.m_128425_(key, Tag.TAG_LIST)) {
            return set;
        }

        // Ordinals outside the enum are dropped and repeats collapse; for example [2, 2, 999]
        // gives one technique, the one at ordinal 2.
        ListTag list = nbt.m_128437_(key, Tag.TAG_INT);
        for (Tag tag : list) {
            if (tag instanceof NumericTag numericTag) {
                int ordinal = numericTag.m_7047_();
                if (ordinal >= 0 && ordinal < CursedTechnique.values().length) {
                    set.add(CursedTechnique.values()[ordinal]);
                }
            }
        }

        return set;
    }

    @Nullable
    private static CursedTechnique readCurrentTechnique(CompoundTag nbt, String key) {
        // Null stands for no current technique: a missing key, a value that is not an int, or an
        // ordinal outside the enum range such as -1.
        if (!nbt.m_128425_(key, Tag.TAG_INT)) {
            return null;
        }

        int ordinal = nbt.m_128451_(key);
        if (ordinal < 0 || ordinal >= CursedTechnique.values().length) {
            return null;
        }

        return CursedTechnique.values()[ordinal];
    }
}
