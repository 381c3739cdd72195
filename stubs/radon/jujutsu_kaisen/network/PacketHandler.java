// Stand-in for the Jujutsu Kaisen mod's PacketHandler: its channel, the sync message the addon sends on
// it and the unlock request of JJK's ability screen.
package radon.jujutsu_kaisen.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import radon.jujutsu_kaisen.network.packet.c2s.UnlockAbilityC2SPacket;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;

public class PacketHandler {
    private static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(new ResourceLocation("jujutsu_kaisen", "main"),
            () -> "1", "1"::equals, "1"::equals);

    public static void register() {
        INSTANCE.messageBuilder(SyncSorcererDataS2CPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncSorcererDataS2CPacket::new).encoder(SyncSorcererDataS2CPacket::encode)
                .consumerMainThread(SyncSorcererDataS2CPacket::handle).add();
        INSTANCE.messageBuilder(UnlockAbilityC2SPacket.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .decoder(UnlockAbilityC2SPacket::new).encoder(UnlockAbilityC2SPacket::encode)
                .consumerMainThread(UnlockAbilityC2SPacket::handle).add();
    }

    public static <M> void sendToServer(M message) {
        INSTANCE.sendToServer(message);
    }

    public static <M> void sendToClient(M message, ServerPlayer player) {
        INSTANCE.sendTo(message, player.connection.connection, NetworkDirection.PLAY_TO_CLIENT);
    }
}
