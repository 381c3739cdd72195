/*
 * GeckoLib block model for MummyBlockEntity; the defaulted base class derives the model, texture
 * and animation paths from the single "mummy_block" id.
 */
package radon.sorcery_age_incarnation.client.model.block;

import net.minecraft.resources.ResourceLocation;

import radon.sorcery_age_incarnation.block.entity.MummyBlockEntity;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class MummyBlockModel extends DefaultedBlockGeoModel<MummyBlockEntity> {
    public MummyBlockModel() {
        super(new ResourceLocation("sorcery_age_incarnation", "mummy_block"));
    }
}
