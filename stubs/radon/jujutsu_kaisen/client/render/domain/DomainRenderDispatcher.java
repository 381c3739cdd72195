// Stand-in for the Jujutsu Kaisen mod's DomainRenderDispatcher: the sky renderer of each domain, by id.
package radon.jujutsu_kaisen.client.render.domain;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class DomainRenderDispatcher {
    private static final Map<ResourceLocation, DomainRenderer> renderers = new HashMap<>();
}
