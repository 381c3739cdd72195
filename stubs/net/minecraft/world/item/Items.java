// Stand-in for Minecraft's Items: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class Items {
    /** the icon of the addon's incarnation tab, taken to be a cursed relic: a wither skeleton skull */
    public static final Item f_42679_ = register("wither_skeleton_skull");

    private static Item register(String name) {
        // This is a plain item, while Minecraft's skull item places a block.
        Item item = new Item(new Item.Properties());
        ((ForgeRegistry<Item>) ForgeRegistries.ITEMS).vanilla().register(new ResourceLocation(name), item);
        return item;
    }
}
