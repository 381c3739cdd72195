/*
 * On every client login, sends the server one packet carrying the current client-side
 * resonancePings setting, so the server learns this player's choice when the connection starts.
 * The value is read once per login, and this handler sends nothing when the setting changes later
 * in the session.
 */
package radon.sorcery_age_incarnation.client.event;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.UpdateIncarnationClientConfigC2SPacket;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IncarnationClientConfigSyncEventHandler {
    private IncarnationClientConfigSyncEventHandler() {
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        IncarnationPacketHandler.INSTANCE.sendToServer(
                new UpdateIncarnationClientConfigC2SPacket(ConfigHolder.CLIENT.resonancePings.get())
        );
    }
}
