// Stand-in for Minecraft's BiomeTags: the two water biome tags the mod asks about (the stand-in
// world's plains are in neither).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> f_207603_ = new TagKey<>(Biome.REGISTRY, new ResourceLocation("is_deep_ocean"));
    public static final TagKey<Biome> f_207605_ = new TagKey<>(Biome.REGISTRY, new ResourceLocation("is_ocean"));
}
