// Stand-in for Minecraft's LivingEntity: health, status effects, items in hand and an item being used.
// Damage goes through Forge's hurt and death events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final RandomSource random = RandomSource.create();
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float health = getMaxHealth();
    private LivingEntity lastHurtBy;
    protected boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return getItemInHand(hand);
    }

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public float getHealth() {
        return health;
    }

    /** getHealth */
    public float m_21223_() {
        return getHealth();
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    /** setHealth */
    public void m_21153_(float health) {
        setHealth(health);
    }

    /**
     * Fixed at 20, where Minecraft reads the max health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    /** getMaxHealth */
    public float m_21233_() {
        return getMaxHealth();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return isDeadOrDying();
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public RandomSource getRandom() {
        return random;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return getRandom();
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    /**
     * A new effect replaces an active one of the same kind, with no Forge effect events, and
     * nothing here counts effects down; Minecraft merges them, keeping a higher amplifier or
     * longer duration.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.removeIf(active -> active.getEffect().equals(effect.getEffect()));
        return effects.add(effect);
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        return addEffect(effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.stream().anyMatch(active -> active.getEffect().equals(effect));
    }

    /**
     * Always false, so setInvulnerable does not shield a non-player living entity here, unlike
     * Minecraft, which checks that flag.
     */
    protected boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    /** Damage after Forge's hurt event; death, through Forge's death event, when health runs out. */
    public boolean hurt(DamageSource source, float amount) {
        // Posts only LivingHurtEvent; Minecraft's hurt also posts LivingAttackEvent and
        // LivingDamageEvent and applies armour, absorption and a hurt cooldown.
        if (!isAlive() || isInvulnerableTo(source) && !source.bypassesInvulnerability()) {
            return false;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) {
            return false;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtBy = attacker;
        }
        setHealth(health - event.getAmount());
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Who gets the credit for killing this entity: the last living attacker. */
    public LivingEntity getKillCredit() {
        return lastHurtBy;
    }

    public void die(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    /**
     * No LivingEntityUseItemEvent.Start is posted, so a use cannot be cancelled as in Forge.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = stack.getUseDuration();
        }
    }

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        startUsingItem(hand);
    }

    /** Eating: the stack shrinks by one. */
    public ItemStack eat(Level level, ItemStack stack) {
        stack.shrink(1);
        return stack;
    }

    @Override
    public void tick() {
        super.tick();
        if (isUsingItem() && --useItemRemaining <= 0) {
            ItemStack used = useItem;
            ItemStack before = used.copy();
            useItem = ItemStack.EMPTY;
            ItemStack result = used.getItem().m_5922_(used, level(), this);
            LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, before, 0, result);
            MinecraftForge.EVENT_BUS.post(event);
            setItemInHand(usedHand, event.getResultStack());
        }
    }
}
