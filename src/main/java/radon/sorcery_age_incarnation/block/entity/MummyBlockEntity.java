/*
 * Supplies the block entity behind the mummy block and meets GeckoLib's animatable contract with
 * one instance cache per block entity and no animation controllers.
 */
package radon.sorcery_age_incarnation.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import radon.sorcery_age_incarnation.registry.IncarnationBlockEntities;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Block entity for the mummy block (GeckoLib animated).
 */
public class MummyBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Created once per instance from this object and handed back unchanged by
     * getAnimatableInstanceCache, so GeckoLib keeps its per-instance animation data here.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public MummyBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registry entry at construction, so callers pass only position
        // and state.
        super(IncarnationBlockEntities.MUMMY_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers are registered.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
