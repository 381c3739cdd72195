// Stand-in for GeckoLib 4's DefaultedBlockGeoModel: a block's model, texture and animations at the
// conventional paths under geo/block, textures/block and animations/block.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    public DefaultedBlockGeoModel(ResourceLocation assetSubpath) {
        this.model = new ResourceLocation(assetSubpath.getNamespace(), "geo/block/" + assetSubpath.getPath() + ".geo.json");
        this.texture = new ResourceLocation(assetSubpath.getNamespace(), "textures/block/" + assetSubpath.getPath() + ".png");
        this.animation = new ResourceLocation(assetSubpath.getNamespace(), "animations/block/" + assetSubpath.getPath() + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
