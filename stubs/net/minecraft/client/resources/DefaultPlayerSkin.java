// Stand-in for Minecraft's DefaultPlayerSkin: the wide or slim default skin a player id gets.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    public static ResourceLocation getDefaultSkin(UUID id) {
        return new ResourceLocation((id.hashCode() & 1) == 0 ? "textures/entity/player/wide/steve.png" : "textures/entity/player/slim/alex.png");
    }
}
