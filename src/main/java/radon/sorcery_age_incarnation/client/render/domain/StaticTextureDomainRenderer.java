/*
 * DomainRenderer whose texture is fixed at construction and returned unchanged by getTexture,
 * letting one class serve any domain that differs only in texture.
 */
package radon.sorcery_age_incarnation.client.render.domain;

import net.minecraft.resources.ResourceLocation;

import radon.jujutsu_kaisen.client.render.domain.DomainRenderer;

public final class StaticTextureDomainRenderer extends DomainRenderer {
    private final ResourceLocation texture;

    public StaticTextureDomainRenderer(ResourceLocation texture) {
        this.texture = texture;
    }

    @Override
    protected ResourceLocation getTexture() {
        return this.texture;
    }
}
