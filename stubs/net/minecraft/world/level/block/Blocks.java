// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the stand-in world use.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air");
    public static final Block STONE = register("stone");
    /** a solid block the mod builds safe floors and arena walls from */
    public static final Block f_50505_ = register("black_concrete");
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock(BlockBehaviour.Properties.m_284310_()));

    private static Block register(String name) {
        return register(name, new Block(BlockBehaviour.Properties.m_284310_()));
    }

    private static Block register(String name, Block block) {
        ((ForgeRegistry<Block>) ForgeRegistries.BLOCKS).vanilla().register(new ResourceLocation(name), block);
        return block;
    }
}
