// Stand-in for Minecraft's EntityType: a registered kind of entity.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Only player and item types exist, with no factory, size or category as Minecraft's have.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("player");
    public static final EntityType<Entity> ITEM = register("item");

    private static EntityType<Entity> register(String name) {
        EntityType<Entity> type = new EntityType<>();
        ((ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES).vanilla().register(new ResourceLocation(name), type);
        return type;
    }

    @Override
    public String toString() {
        return String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(this));
    }
}
