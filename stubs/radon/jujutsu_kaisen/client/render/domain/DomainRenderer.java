// Stand-in for the Jujutsu Kaisen mod's DomainRenderer: draws a domain's sky from its texture.
package radon.jujutsu_kaisen.client.render.domain;

import net.minecraft.resources.ResourceLocation;

public abstract class DomainRenderer {
    protected abstract ResourceLocation getTexture();
}
