// Stand-in for the Jujutsu Kaisen mod's ISorcererData: a sorcerer's technique, traits, experience,
// energy, copied and stolen techniques, unlocked and toggled abilities, and the rest the addon and
// JJK's abilities read and write.
package radon.jujutsu_kaisen.capability.data.sorcerer;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import radon.jujutsu_kaisen.ability.base.Ability;

public interface ISorcererData {
    CursedTechnique getTechnique();

    void setTechnique(CursedTechnique technique);

    /** The techniques held now: the own one, the additional one and the current copied and stolen ones. */
    Set<CursedTechnique> getTechniques();

    boolean hasTechnique(CursedTechnique technique);

    CursedTechnique getAdditional();

    void setAdditional(CursedTechnique additional);

    CursedTechnique getCurrentCopied();

    void setCurrentCopied(CursedTechnique technique);

    CursedTechnique getCurrentStolen();

    void setCurrentStolen(CursedTechnique technique);

    void setCopies(Set<CursedTechnique> copies);

    void setStolen(Set<CursedTechnique> stolen);

    Set<Trait> getTraits();

    void setTraits(Set<Trait> traits);

    boolean hasTrait(Trait trait);

    void addTrait(Trait trait);

    void removeTrait(Trait trait);

    JujutsuType getType();

    void setType(JujutsuType type);

    float getExperience();

    void setExperience(float experience);

    float getMaxEnergy();

    float getEnergy();

    void useEnergy(float amount);

    /** The highest output the sorcerer's techniques can be used at. */
    float getMaximumOutput();

    int getSkillPoints();

    /** The skill points, as the skill tree reads them. */
    default int getPoints() {
        return getSkillPoints();
    }

    void setSkillPoints(int points);

    boolean isUnlocked(Ability ability);

    void unlock(Ability ability);

    boolean hasToggled(Ability ability);

    /** Toggles an ability on, or off when it is on. */
    void toggle(Ability ability);

    Set<Ability> getToggled();

    /** Ticks of burnout left, during which no technique can be used. */
    int getBurnout();

    int getRemainingCooldown(Ability ability);

    Ability getChanneled();

    void channel(Ability ability);

    void clearToggled();

    List<Entity> getSummons();

    void removeSummon(Entity entity);

    /** The chants the sorcerer set for the ability, in the order set. */
    Set<String> getFirstChants(Ability ability);

    /** Every chant the sorcerer set, for all its abilities. */
    Set<String> getFirstChants();

    /** A silenced sorcerer cannot chant. */
    boolean hasSilenced();

    /** A sorcerer whose throat is damaged cannot chant. */
    boolean isThroatDamaged();

    /** Clears the data back to a new sorcerer's. */
    void wipe(ServerPlayer player);

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag nbt);
}
