// Stand-in for the Jujutsu Kaisen mod's SorcererDataHandler: the sorcerer-data capability, attached
// to every player as it is made.
package radon.jujutsu_kaisen.capability.data.sorcerer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SorcererDataHandler {
    public static final Capability<ISorcererData> INSTANCE = CapabilityManager.get(new CapabilityToken<>() {
    });

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            LazyOptional<ISorcererData> data = LazyOptional.of(() -> new SorcererData(player));
            event.addCapability(new ResourceLocation("jujutsu_kaisen", "sorcerer_data"), new net.minecraftforge.common.capabilities.ICapabilityProvider() {
                @Override
                public <T> LazyOptional<T> getCapability(Capability<T> cap) {
                    return cap == INSTANCE ? data.cast() : LazyOptional.empty();
                }
            });
        }
    }
}
