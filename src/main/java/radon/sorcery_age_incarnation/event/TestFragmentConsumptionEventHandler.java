/*
 * Runs on the server after any living entity finishes using an item, and acts only when a server
 * player has finished a test fragment. It raises that player's stored test fragment count, then
 * sends two syncs to the player's client. The first carries the full sorcerer capability data and
 * is sent only when that capability resolves. The second carries the new count in its own packet
 * and is sent even when the capability is missing.
 */
package radon.sorcery_age_incarnation.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncTestFragmentCountS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TestFragmentConsumptionEventHandler {
    private TestFragmentConsumptionEventHandler() {
    }

    @SubscribeEvent
    public static void onFinishUsingItem(LivingEntityUseItemEvent.Finish event) {
        // Client-side finishes and non-player users return here, so the count only ever changes on
        // the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack consumed = event.getItem();
        if (!consumed.m_150930_(IncarnationItems.TEST_FRAGMENT.get())) return;

        // The returned value is the count after the increment, and that value is what the client
        // packet carries.
        int newCount = IncarnationDataUtil.incrementTestFragmentConsumptionCount(player);
        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap != null) {
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), player);
        }
        IncarnationPacketHandler.INSTANCE.sendTo(
                new SyncTestFragmentCountS2CPacket(newCount),
                player.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }
}
