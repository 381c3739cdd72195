// Stand-in for GeckoLib 4's AnimatableInstanceCache: the animation state of one animatable.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * GeckoLib's class is abstract; this stub's is concrete and holds no managers.
 */
public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }
}
