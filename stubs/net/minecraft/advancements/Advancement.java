// Stand-in for Minecraft's Advancement: an id and the criteria that complete it.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record Advancement(ResourceLocation getId, List<String> getCriteria) {
    /** getId */
    public ResourceLocation m_138327_() {
        return getId;
    }
}
