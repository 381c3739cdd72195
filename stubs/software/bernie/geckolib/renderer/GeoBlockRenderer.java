// Stand-in for GeckoLib 4's GeoBlockRenderer: renders a block entity from its GeoModel. Nothing is
// drawn; making the renderer loads the model's resources, as GeckoLib's resource reload does, and
// fails when one is missing.
package software.bernie.geckolib.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    /**
     * GeckoLib only keeps the model here; this stub reads each resource and throws if one is
     * missing.
     */
    public GeoBlockRenderer(GeoModel<T> model) {
        load(model.getModelResource(null));
        load(model.getTextureResource(null));
        load(model.getAnimationResource(null));
    }

    private static void load(ResourceLocation resource) {
        String path = "assets/" + resource.getNamespace() + "/" + resource.getPath();
        try (InputStream input = GeoBlockRenderer.class.getClassLoader().getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Unable to find resource " + resource);
            }
            input.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
