/*
 * GeckoLib block-entity renderer for MummyBlockEntity; each renderer instance constructs its own
 * MummyBlockModel, which supplies the geometry, texture and animations.
 */
package radon.sorcery_age_incarnation.client.render.block;

import radon.sorcery_age_incarnation.block.entity.MummyBlockEntity;
import radon.sorcery_age_incarnation.client.model.block.MummyBlockModel;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class MummyBlockRenderer extends GeoBlockRenderer<MummyBlockEntity> {
    public MummyBlockRenderer() {
        super(new MummyBlockModel());
    }
}
