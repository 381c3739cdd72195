// Stand-in for GeckoLib 4's AnimatableManager: holds an animatable's animation controllers.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    /**
     * GeckoLib's registrar can add controllers; this one cannot.
     */
    public static class ControllerRegistrar {
    }
}
