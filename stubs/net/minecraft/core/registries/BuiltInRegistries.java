// Stand-in for Minecraft's BuiltInRegistries: the game registries, the same ones Forge's registries wrap.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class BuiltInRegistries {
    public static final Registry<Item> ITEM = ((ForgeRegistry<Item>) ForgeRegistries.ITEMS).vanilla();
    public static final Registry<EntityType<?>> ENTITY_TYPE = ((ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES).vanilla();
}
