// Stand-in for the Jujutsu Kaisen mod's SorcererDataHandler: the sorcerer-data capability, attached
// to every player as it is made and saved with it; at login the player's client is sent its data.
package radon.jujutsu_kaisen.capability.data.sorcerer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;

@Mod.EventBusSubscriber(modid = "jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SorcererDataHandler {
    public static final Capability<ISorcererData> INSTANCE = CapabilityManager.get(new CapabilityToken<>() {
    });

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            SorcererData sorcerer = new SorcererData(player);
            LazyOptional<ISorcererData> data = LazyOptional.of(() -> sorcerer);
            event.addCapability(new ResourceLocation("jujutsu_kaisen", "sorcerer_data"), new ICapabilitySerializable<CompoundTag>() {
                @Override
                public <T> LazyOptional<T> getCapability(Capability<T> cap) {
                    return cap == INSTANCE ? data.cast() : LazyOptional.empty();
                }

                @Override
                public CompoundTag serializeNBT() {
                    return sorcerer.serializeNBT();
                }

                @Override
                public void deserializeNBT(CompoundTag nbt) {
                    sorcerer.deserializeNBT(nbt);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getCapability(INSTANCE).ifPresent(data -> PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(data.serializeNBT()), player));
        }
    }
}
