// Stand-in for Minecraft's SoundType: the sound set of a block, named by its sound path.
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType f_56745_ = new SoundType("wool");
}
