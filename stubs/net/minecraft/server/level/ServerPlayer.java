// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode,
// camera, respawn point and advancements.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    /** connection */
    public ServerGamePacketListenerImpl f_8906_ = connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final PlayerAdvancements advancements;
    private Entity camera = this;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = server.getPlayerList().getPlayerAdvancements(this);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return serverLevel();
    }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode.getGameModeForPlayer() == gameMode) {
            return false;
        }
        // Nothing is posted to Forge here in this stub, unlike Forge's ServerPlayer, whose
        // game-mode change fires an event that may cancel the change or swap the mode.
        this.gameMode.setGameModeForPlayer(gameMode);
        getAbilities().f_35937_ = gameMode == GameType.CREATIVE;
        getAbilities().invulnerable = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        if (gameMode != GameType.SPECTATOR) {
            setCamera(this);
        }
        connection.send(new ClientboundGameEventPacket(gameMode));
        return true;
    }

    /** setGameMode */
    public boolean m_143403_(GameType gameMode) {
        return setGameMode(gameMode);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public Entity getCamera() {
        return camera;
    }

    /** A spectator's view follows the camera entity; anyone else keeps their own. */
    public void setCamera(Entity entity) {
        camera = entity == null ? this : entity;
    }

    /** setCamera */
    public void m_9213_(Entity entity) {
        setCamera(entity);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Changing levels here only moves the entity between the two levels. Minecraft also sends
        // the client a respawn and the new level's data, which this stub does not do.
        if (level != level()) {
            serverLevel().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** teleportTo */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() {
        return getRespawnDimension();
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    /** getRespawnPosition */
    public BlockPos m_8961_() {
        return getRespawnPosition();
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    /** getRespawnAngle */
    public float m_8962_() {
        return getRespawnAngle();
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos position, float angle) {
        respawnDimension = dimension;
        respawnPosition = position;
        respawnAngle = angle;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        connection.send(new ClientboundSoundPacket(sound, source, getX(), getY(), getZ(), volume, pitch));
    }

    /** Dying: the death is announced and everything carried is dropped, until the player respawns. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) {
            // The death message is always "<name> died" and the inventory is always dropped in
            // this stub. Minecraft builds the message from the combat tracker and honours the
            // showDeathMessages and keepInventory game rules.
            server.getPlayerList().broadcastSystemMessage(Component.literal(getScoreboardName() + " died"), false);
            getInventory().dropAll();
        }
    }

    /** Takes over a player object's connection and what outlives death, as a respawn does. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        connection = old.connection;
        f_8906_ = connection;
        connection.player = this;
        setGameMode(old.gameMode.getGameModeForPlayer());
        setRespawnPosition(old.respawnDimension, old.respawnPosition, old.respawnAngle);
        for (int slot = 0; slot < old.getEnderChestInventory().getContainerSize(); slot++) {
            getEnderChestInventory().setItem(slot, old.getEnderChestInventory().getItem(slot));
        }
        // Only keepEverything decides what carries over in this stub. In Minecraft a death with
        // the keepInventory game rule on also keeps the inventory and experience.
        if (keepEverything) {
            getInventory().load(old.getInventory().save(new ListTag()));
            setHealth(old.getHealth());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
        }
    }

    /** What is kept of a player while it is logged out. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The position and rotation go under separate X, Y, Z, YRot and XRot keys in this stub.
        // Minecraft's entity save writes them as "Pos" and "Rotation" lists, so data saved by one
        // is not read by the other.
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("YRot", getYRot());
        tag.putFloat("XRot", getXRot());
        tag.putFloat("Health", getHealth());
        tag.putInt("foodLevel", getFoodData().getFoodLevel());
        tag.putFloat("foodSaturationLevel", getFoodData().getSaturationLevel());
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().ordinal());
        tag.put("Inventory", getInventory().save(new ListTag()));
        tag.putInt("SelectedItemSlot", getInventory().f_35977_);
        tag.put("ForgeData", getPersistentData().copy());
        tag.put("ForgeCaps", serializeCaps());
        return tag;
    }

    public void load(CompoundTag tag) {
        ServerLevel saved = server.getLevel(ResourceKey.create(Registries.DIMENSION, new ResourceLocation(tag.getString("Dimension"))));
        teleportTo(saved == null ? server.overworld() : saved, tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        setHealth(tag.getFloat("Health"));
        getFoodData().setFoodLevel(tag.getInt("foodLevel"));
        getFoodData().setSaturation(tag.getFloat("foodSaturationLevel"));
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
        setGameMode(GameType.values()[tag.getInt("playerGameType")]);
        getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        getInventory().f_35977_ = tag.getInt("SelectedItemSlot");
        getPersistentData().merge(tag.getCompound("ForgeData"));
        deserializeCaps(tag.getCompound("ForgeCaps"));
    }

    @Override
    public void tick() {
        super.tick();
        if (camera != this) {
            if (camera.isAlive() && !camera.isRemoved()) {
                if (camera.level() != level() && camera.level() instanceof ServerLevel cameraLevel) {
                    teleportTo(cameraLevel, camera.getX(), camera.getY(), camera.getZ(), camera.getYRot(), camera.getXRot());
                } else {
                    setPos(camera.getX(), camera.getY(), camera.getZ());
                }
            } else {
                setCamera(this);
            }
        }
    }
}
