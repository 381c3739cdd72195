// Stand-in for Minecraft's Entity: something in a level with an id, a position and a facing, the
// persistent data Forge gives it, and the capabilities mods attach to it as it is made.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * Keeps only an id, UUID, level, position, facing, flags, lazy persistent data and capabilities;
 * unlike Minecraft's Entity it has no bounding box, motion or synched data, and setPos only stores
 * the coordinates.
 */
public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean invulnerable;
    private boolean invisible;
    private CompoundTag persistentData;
    /**
     * This and the field below are two separate fields that nothing here keeps in step, where
     * Minecraft has a single fall distance.
     */
    public float fallDistance;
    /** fallDistance */
    public float f_19789_;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
        gatherCapabilities(Entity.class);
    }

    public int getId() {
        return id;
    }

    /** getId */
    public int m_19879_() {
        return getId();
    }

    public abstract EntityType<?> getType();

    /** getType */
    public EntityType<?> m_6095_() {
        return getType();
    }

    public UUID getUUID() {
        return uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return getUUID();
    }

    public Level level() {
        return level;
    }

    /** level */
    public Level m_9236_() {
        return level();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return getServer();
    }

    public double getX() {
        return x;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return blockPosition();
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return chunkPosition();
    }

    public float getYRot() {
        return yRot;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public double distanceToSqr(double px, double py, double pz) {
        return (x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        return distanceToSqr(other);
    }

    public boolean isAlive() {
        return !removed;
    }

    /** isAlive */
    public boolean m_6084_() {
        return isAlive();
    }

    public boolean isSpectator() {
        return false;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return isSpectator();
    }

    public boolean isRemoved() {
        return removed;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return isRemoved();
    }

    /** Takes the entity out of its level for good. */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    /** discard */
    public void m_146870_() {
        discard();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /**
     * The class's simple name, where Minecraft's Entity uses a custom name or the entity type's
     * name.
     */
    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public Component getDisplayName() {
        return getName();
    }

    /** getDisplayName */
    public Component m_5446_() {
        return getDisplayName();
    }

    public void sendSystemMessage(Component message) {
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        sendSystemMessage(message);
    }

    public boolean isInvisible() {
        return invisible;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return isInvisible();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        setInvulnerable(invulnerable);
    }

    /** One game tick of this entity: one that has fallen far below the world is removed. */
    public void tick() {
        // Only the below-world check of Minecraft's tick runs, with no fire, water or portal
        // handling, and the entity is discarded at once, where Minecraft hurts a living entity
        // with out-of-world damage instead.
        if (y < level.getMinBuildHeight() - 64) {
            discard();
        }
    }
}
