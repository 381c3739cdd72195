// Stand-in for the Jujutsu Kaisen mod's DomainSkyBlockEntity: a domain's sky block, keyed by the
// domain it shows.
package radon.jujutsu_kaisen.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import radon.jujutsu_kaisen.JujutsuKaisen;

public class DomainSkyBlockEntity extends BlockEntity {
    private ResourceLocation domain;

    public DomainSkyBlockEntity(BlockPos pos, BlockState state) {
        super(JujutsuKaisen.DOMAIN_SKY_ENTITY.get(), pos, state);
    }

    public void setDomain(ResourceLocation domain) {
        this.domain = domain;
    }
}
