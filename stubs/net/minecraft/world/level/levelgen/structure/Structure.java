// Stand-in for Minecraft's Structure: a worldgen structure, registered from a data pack's
// data/NAMESPACE/worldgen/structure/PATH.json under the type it names.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.resources.ResourceLocation;

public class Structure {
    private final ResourceLocation type;

    public Structure(ResourceLocation type) {
        this.type = type;
    }
}
