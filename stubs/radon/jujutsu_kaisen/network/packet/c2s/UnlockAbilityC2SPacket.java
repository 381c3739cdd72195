// Stand-in for the Jujutsu Kaisen mod's UnlockAbilityC2SPacket: what its ability screen sends to
// unlock an ability; the server unlocks it, spending its skill points, when the player may unlock it.
package radon.jujutsu_kaisen.network.packet.c2s;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;

public class UnlockAbilityC2SPacket {
    private final ResourceLocation key;

    public UnlockAbilityC2SPacket(ResourceLocation key) {
        this.key = key;
    }

    public UnlockAbilityC2SPacket(FriendlyByteBuf buf) {
        this(new ResourceLocation(buf.readUtf()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(key.toString());
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            Ability ability = JJKAbilities.getValue(key);
            if (sender == null || ability == null || !ability.canUnlock(sender)) {
                return;
            }
            sender.getCapability(SorcererDataHandler.INSTANCE).ifPresent(cap -> {
                cap.setSkillPoints(cap.getSkillPoints() - ability.getRealPointsCost(sender));
                cap.unlock(ability);
                PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), sender);
            });
        });
        ctx.setPacketHandled(true);
    }
}
