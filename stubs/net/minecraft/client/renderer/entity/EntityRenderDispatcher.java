// Stand-in for Minecraft's EntityRenderDispatcher: here only the player renderers, one per skin model.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;

public class EntityRenderDispatcher {
    private final Map<String, PlayerRenderer> playerRenderers = Map.of("default", new PlayerRenderer(), "slim", new PlayerRenderer());

    public Map<String, PlayerRenderer> getSkinMap() {
        return playerRenderers;
    }
}
