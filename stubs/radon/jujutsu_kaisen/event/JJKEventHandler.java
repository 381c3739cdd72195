// Stand-in for the Jujutsu Kaisen mod's JJKEventHandler: its Forge-bus handlers. The one the addon
// reaches keeps blocks from being placed against a domain (any jujutsu_kaisen:domain* block beside).
package radon.jujutsu_kaisen.event;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

public class JJKEventHandler {
    @Mod.EventBusSubscriber(modid = "jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class JJKEventHandlerForgeEvents {
        @SubscribeEvent
        public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
            for (Direction direction : Direction.values()) {
                ResourceLocation id = ForgeRegistries.BLOCKS.getKey(event.getLevel().getBlockState(event.getPos().relative(direction)).getBlock());
                if (id != null && id.getNamespace().equals("jujutsu_kaisen") && id.getPath().startsWith("domain")) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }
}
