// Stand-in for Minecraft's Player: a living entity with a game profile, an inventory, abilities,
// hunger and experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

/**
 * The spectator check always answers false, taken unchanged from Entity, and isCreative reads only
 * the instabuild ability; Minecraft's Player takes both from the game mode.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    /** containerMenu: the player's own inventory unless a container is open. */
    public AbstractContainerMenu f_36096_ = inventoryMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    @Override
    public EntityType<?> getType() {
        return EntityType.PLAYER;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return getGameProfile();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return getInventory();
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return getAbilities();
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    /** Opens a container menu, as using a chest does. */
    public void openMenu(AbstractContainerMenu menu) {
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
    }

    /** Closes the open container menu, back to the player's own inventory. */
    public void closeContainer() {
        if (f_36096_ != inventoryMenu) {
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
            f_36096_.removed(this);
            f_36096_ = inventoryMenu;
        }
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        return abilities.f_35937_;
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable && !isSpectator() || canAlwaysEat || foodData.needsFood();
    }

    @Override
    public ItemStack eat(Level level, ItemStack stack) {
        // Only hunger and saturation change here; Minecraft's eat also plays the eating sound,
        // applies the food's effects and awards the use statistic.
        if (stack.getItem().isEdible()) {
            foodData.eat(stack.getItem().getFoodProperties());
        }
        return isCreative() ? stack : super.eat(level, stack);
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.f_35976_.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        return abilities.invulnerable;
    }

    /** Throws a stack into the level as an item entity at the player's eyes, or scattered when dying. */
    public ItemEntity drop(ItemStack stack, boolean dropAround) {
        if (stack.isEmpty()) {
            return null;
        }
        // Spawns at a fixed height with no motion, pickup delay or thrower, where Minecraft throws
        // from just below the eyes with a random spread.
        ItemEntity item = new ItemEntity(level(), getX(), getY() + (dropAround ? 0.0D : 1.3D), getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    /** drop */
    public ItemEntity m_36176_(ItemStack stack, boolean dropAround) {
        return drop(stack, dropAround);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
        displayClientMessage(message, actionBar);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
