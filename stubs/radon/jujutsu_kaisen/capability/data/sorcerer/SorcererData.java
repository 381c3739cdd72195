// Stand-in for the Jujutsu Kaisen mod's SorcererData: the sorcerer data attached to each player,
// saved to and loaded from a tag. Its maximum output grows with experience (and Mythical Beast Amber
// toggled on). It also keeps the incarnation fields the addon reaches by
// reflection (soul flag, vessel host, fragment counts, base energy and experience, enchain pact, the
// Gojo and Sukuna kill advancements), and the
// chants set for each ability, with whether the sorcerer is silenced or its throat damaged.
package radon.jujutsu_kaisen.capability.data.sorcerer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;

public class SorcererData implements ISorcererData {
    private static final float DEFAULT_MAX_ENERGY = 100.0F;
    /** The experience at which output has grown by its full half. */
    private static final float FULL_OUTPUT_EXPERIENCE = 10000.0F;

    private final LivingEntity owner;
    private final Set<Ability> toggled = new HashSet<>();
    private final Map<Ability, Integer> cooldowns = new HashMap<>();
    private int burnout;
    private final List<Entity> summons = new ArrayList<>();
    private CursedTechnique technique;
    private CursedTechnique additional;
    private CursedTechnique currentCopied;
    private CursedTechnique currentStolen;
    private Set<CursedTechnique> copied = new LinkedHashSet<>();
    private Set<CursedTechnique> stolen = new LinkedHashSet<>();
    private Set<Trait> traits = new LinkedHashSet<>();
    private final Set<Ability> unlocked = new LinkedHashSet<>();
    private int skillPoints;
    private JujutsuType type = JujutsuType.SORCERER;
    private Ability channeled;
    private float experience;
    private float energy = DEFAULT_MAX_ENERGY;
    private float maxEnergy = DEFAULT_MAX_ENERGY;
    private boolean incarnatedSoul;
    private UUID vesselHostUUID;
    private int fragmentCount;
    private int incarnationConsumedFragments;
    private float incarnationBaseMaxEnergy;
    private float incarnationBaseExperience;
    private boolean enchainPactAccepted;
    private boolean gojoKillAdvancement;
    private boolean sukunaKillAdvancement;
    private Set<UUID> friends = new HashSet<>();
    private final Map<Ability, Set<String>> chants = new java.util.LinkedHashMap<>();
    private boolean silenced;
    private boolean throatDamaged;

    public SorcererData(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public CursedTechnique getTechnique() {
        return technique;
    }

    @Override
    public void setTechnique(CursedTechnique technique) {
        this.technique = technique;
    }

    @Override
    public Set<CursedTechnique> getTechniques() {
        Set<CursedTechnique> techniques = new LinkedHashSet<>();
        for (CursedTechnique held : new CursedTechnique[] { technique, additional, currentCopied, currentStolen }) {
            if (held != null) {
                techniques.add(held);
            }
        }
        return techniques;
    }

    @Override
    public boolean hasTechnique(CursedTechnique technique) {
        return technique != null && (technique == this.technique || technique == additional || technique == currentCopied || technique == currentStolen);
    }

    @Override
    public CursedTechnique getAdditional() {
        return additional;
    }

    @Override
    public void setAdditional(CursedTechnique additional) {
        this.additional = additional;
    }

    @Override
    public CursedTechnique getCurrentCopied() {
        return currentCopied;
    }

    @Override
    public void setCurrentCopied(CursedTechnique technique) {
        this.currentCopied = technique;
    }

    @Override
    public CursedTechnique getCurrentStolen() {
        return currentStolen;
    }

    @Override
    public void setCurrentStolen(CursedTechnique technique) {
        this.currentStolen = technique;
    }

    @Override
    public void setCopies(Set<CursedTechnique> copies) {
        this.copied = new LinkedHashSet<>(copies);
    }

    @Override
    public void setStolen(Set<CursedTechnique> stolen) {
        this.stolen = new LinkedHashSet<>(stolen);
    }

    @Override
    public Set<Trait> getTraits() {
        return traits;
    }

    @Override
    public void setTraits(Set<Trait> traits) {
        this.traits = new LinkedHashSet<>(traits);
    }

    @Override
    public boolean hasTrait(Trait trait) {
        return traits.contains(trait);
    }

    @Override
    public void addTrait(Trait trait) {
        traits.add(trait);
    }

    @Override
    public void removeTrait(Trait trait) {
        traits.remove(trait);
    }

    @Override
    public JujutsuType getType() {
        return type;
    }

    @Override
    public void setType(JujutsuType type) {
        this.type = type;
    }

    @Override
    public float getExperience() {
        return experience;
    }

    @Override
    public void setExperience(float experience) {
        this.experience = experience;
    }

    public float getEnergy() {
        return energy;
    }

    public void setEnergy(float energy) {
        this.energy = energy;
    }

    @Override
    public void useEnergy(float amount) {
        energy = Math.max(0.0F, energy - amount);
    }

    @Override
    public float getMaximumOutput() {
        float output = 1.0F + Math.min(experience, FULL_OUTPUT_EXPERIENCE) / FULL_OUTPUT_EXPERIENCE * 0.5F;
        return toggled.contains(JJKAbilities.MYTHICAL_BEAST_AMBER.get()) ? output + 0.1F : output;
    }

    @Override
    public int getSkillPoints() {
        return skillPoints;
    }

    @Override
    public void setSkillPoints(int points) {
        this.skillPoints = points;
    }

    @Override
    public boolean isUnlocked(Ability ability) {
        return unlocked.contains(ability);
    }

    @Override
    public void unlock(Ability ability) {
        unlocked.add(ability);
    }

    @Override
    public Set<Ability> getToggled() {
        return toggled;
    }

    @Override
    public int getBurnout() {
        return burnout;
    }

    @Override
    public int getRemainingCooldown(Ability ability) {
        return cooldowns.getOrDefault(ability, 0);
    }

    @Override
    public boolean hasToggled(Ability ability) {
        return toggled.contains(ability);
    }

    @Override
    public void toggle(Ability ability) {
        if (!toggled.remove(ability)) {
            toggled.add(ability);
        }
    }

    @Override
    public float getMaxEnergy() {
        return maxEnergy;
    }

    public void setMaxEnergy(float maxEnergy) {
        this.maxEnergy = maxEnergy;
    }

    @Override
    public Ability getChanneled() {
        return channeled;
    }

    /** Channels an ability, or stops channelling it when it is the one channelled. */
    @Override
    public void channel(Ability ability) {
        channeled = channeled == ability ? null : ability;
    }

    @Override
    public void clearToggled() {
        toggled.clear();
    }

    @Override
    public List<Entity> getSummons() {
        return summons;
    }

    @Override
    public void removeSummon(Entity entity) {
        summons.remove(entity);
        entity.discard();
    }

    public boolean isIncarnatedSoul() {
        return incarnatedSoul;
    }

    public void setIncarnatedSoul(boolean incarnatedSoul) {
        this.incarnatedSoul = incarnatedSoul;
    }

    public UUID getVesselHostUUID() {
        return vesselHostUUID;
    }

    public void setVesselHostUUID(UUID vesselHostUUID) {
        this.vesselHostUUID = vesselHostUUID;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

    public void setFragmentCount(int fragmentCount) {
        this.fragmentCount = fragmentCount;
    }

    public int getIncarnationConsumedFragments() {
        return incarnationConsumedFragments;
    }

    public void setIncarnationConsumedFragments(int consumed) {
        this.incarnationConsumedFragments = consumed;
    }

    public void setIncarnationBaseMaxEnergy(float value) {
        this.incarnationBaseMaxEnergy = value;
    }

    public void setIncarnationBaseExperience(float value) {
        this.incarnationBaseExperience = value;
    }

    public boolean isEnchainPactAccepted() {
        return enchainPactAccepted;
    }

    public void setEnchainPactAccepted(boolean accepted) {
        this.enchainPactAccepted = accepted;
    }

    public boolean hasGojoKillAdvancement() {
        return gojoKillAdvancement;
    }

    public void setGojoKillAdvancement(boolean done) {
        this.gojoKillAdvancement = done;
    }

    public boolean hasSukunaKillAdvancement() {
        return sukunaKillAdvancement;
    }

    public void setSukunaKillAdvancement(boolean done) {
        this.sukunaKillAdvancement = done;
    }

    public boolean isFriend(UUID uuid) {
        return friends.contains(uuid);
    }

    @Override
    public Set<String> getFirstChants(Ability ability) {
        return chants.getOrDefault(ability, Set.of());
    }

    @Override
    public Set<String> getFirstChants() {
        Set<String> all = new LinkedHashSet<>();
        chants.values().forEach(all::addAll);
        return all;
    }

    /** Sets one more chant for the ability. */
    public void addChant(Ability ability, String chant) {
        chants.computeIfAbsent(ability, key -> new LinkedHashSet<>()).add(chant);
    }

    @Override
    public boolean hasSilenced() {
        return silenced;
    }

    @Override
    public boolean isThroatDamaged() {
        return throatDamaged;
    }

    @Override
    public void wipe(ServerPlayer player) {
        deserializeNBT(new SorcererData(player).serializeNBT());
        toggled.clear();
        summons.clear();
    }

    private static <E extends Enum<E>> ListTag ordinals(Set<E> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(IntTag.valueOf(value.ordinal())));
        return list;
    }

    private static <E extends Enum<E>> Set<E> readOrdinals(CompoundTag nbt, String key, E[] values) {
        Set<E> set = new LinkedHashSet<>();
        for (Tag tag : nbt.getList(key, Tag.TAG_INT)) {
            int ordinal = ((NumericTag) tag).getAsInt();
            if (ordinal >= 0 && ordinal < values.length) {
                set.add(values[ordinal]);
            }
        }
        return set;
    }

    private static void putTechnique(CompoundTag nbt, String key, CursedTechnique technique) {
        if (technique != null) {
            nbt.putInt(key, technique.ordinal());
        }
    }

    private static CursedTechnique readTechnique(CompoundTag nbt, String key) {
        int ordinal = nbt.getInt(key);
        return nbt.contains(key, Tag.TAG_INT) && ordinal >= 0 && ordinal < CursedTechnique.values().length ? CursedTechnique.values()[ordinal] : null;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        putTechnique(nbt, "technique", technique);
        putTechnique(nbt, "additional", additional);
        putTechnique(nbt, "current_copied", currentCopied);
        putTechnique(nbt, "current_stolen", currentStolen);
        nbt.put("copied", ordinals(copied));
        nbt.put("stolen", ordinals(stolen));
        nbt.put("traits", ordinals(traits));
        nbt.putInt("type", type.ordinal());
        nbt.putFloat("experience", experience);
        nbt.putFloat("energy", energy);
        nbt.putFloat("max_energy", maxEnergy);
        nbt.putBoolean("incarnated_soul", incarnatedSoul);
        if (vesselHostUUID != null) {
            nbt.putUUID("vessel_host", vesselHostUUID);
        }
        nbt.putInt("fragment_count", fragmentCount);
        nbt.putInt("incarnation_consumed_fragments", incarnationConsumedFragments);
        nbt.putFloat("incarnation_base_max_energy", incarnationBaseMaxEnergy);
        nbt.putFloat("incarnation_base_experience", incarnationBaseExperience);
        nbt.putBoolean("enchain_pact_accepted", enchainPactAccepted);
        nbt.putBoolean("gojo_kill_advancement", gojoKillAdvancement);
        nbt.putBoolean("sukuna_kill_advancement", sukunaKillAdvancement);
        ListTag friendList = new ListTag();
        friends.forEach(friend -> friendList.add(StringTag.valueOf(friend.toString())));
        nbt.put("friends", friendList);
        nbt.putInt("skill_points", skillPoints);
        ListTag unlockedList = new ListTag();
        unlocked.forEach(ability -> unlockedList.add(StringTag.valueOf(JJKAbilities.getKey(ability).toString())));
        nbt.put("unlocked", unlockedList);
        CompoundTag chantTag = new CompoundTag();
        chants.forEach((ability, set) -> {
            ListTag list = new ListTag();
            set.forEach(chant -> list.add(StringTag.valueOf(chant)));
            chantTag.put(JJKAbilities.getKey(ability).toString(), list);
        });
        nbt.put("chants", chantTag);
        nbt.putBoolean("silenced", silenced);
        nbt.putBoolean("throat_damaged", throatDamaged);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        technique = readTechnique(nbt, "technique");
        additional = readTechnique(nbt, "additional");
        currentCopied = readTechnique(nbt, "current_copied");
        currentStolen = readTechnique(nbt, "current_stolen");
        copied = readOrdinals(nbt, "copied", CursedTechnique.values());
        stolen = readOrdinals(nbt, "stolen", CursedTechnique.values());
        setTraits(readOrdinals(nbt, "traits", Trait.values()));
        type = JujutsuType.values()[nbt.getInt("type")];
        experience = nbt.getFloat("experience");
        energy = nbt.getFloat("energy");
        maxEnergy = nbt.getFloat("max_energy");
        incarnatedSoul = nbt.getBoolean("incarnated_soul");
        vesselHostUUID = nbt.hasUUID("vessel_host") ? nbt.getUUID("vessel_host") : null;
        fragmentCount = nbt.getInt("fragment_count");
        incarnationConsumedFragments = nbt.getInt("incarnation_consumed_fragments");
        incarnationBaseMaxEnergy = nbt.getFloat("incarnation_base_max_energy");
        incarnationBaseExperience = nbt.getFloat("incarnation_base_experience");
        enchainPactAccepted = nbt.getBoolean("enchain_pact_accepted");
        gojoKillAdvancement = nbt.getBoolean("gojo_kill_advancement");
        sukunaKillAdvancement = nbt.getBoolean("sukuna_kill_advancement");
        friends = new HashSet<>();
        ListTag friendList = nbt.getList("friends", Tag.TAG_STRING);
        for (int i = 0; i < friendList.size(); i++) {
            friends.add(UUID.fromString(friendList.getString(i)));
        }
        skillPoints = nbt.getInt("skill_points");
        unlocked.clear();
        ListTag unlockedList = nbt.getList("unlocked", Tag.TAG_STRING);
        for (int i = 0; i < unlockedList.size(); i++) {
            Ability ability = JJKAbilities.getValue(new ResourceLocation(unlockedList.getString(i)));
            if (ability != null) {
                unlocked.add(ability);
            }
        }
        chants.clear();
        CompoundTag chantTag = nbt.getCompound("chants");
        for (String key : chantTag.getAllKeys()) {
            Ability ability = JJKAbilities.getValue(new ResourceLocation(key));
            ListTag list = chantTag.getList(key, Tag.TAG_STRING);
            for (int i = 0; ability != null && i < list.size(); i++) {
                addChant(ability, list.getString(i));
            }
        }
        silenced = nbt.getBoolean("silenced");
        throatDamaged = nbt.getBoolean("throat_damaged");
    }
}
