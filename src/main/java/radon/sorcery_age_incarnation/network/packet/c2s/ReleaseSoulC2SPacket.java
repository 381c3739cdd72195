/*
 * Handles a payload-free request from an incarnated soul to give up incarnation. Non-souls are
 * refused, as are souls whose linked vessel is online. Otherwise it advances the incarnation
 * cycle, marks the soul released, wipes and resyncs the sorcerer capability, and clears the vessel
 * link, domain travel, shrine and stored-total data. Finally it returns the player to survival at
 * the Overworld shared spawn and sends a cleared incarnation state to the client.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.Collections;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

/**
 * Client -> Server: Player chooses to release their soul.
 * Only valid when the soul is not linked to an online vessel.
 */
public class ReleaseSoulC2SPacket {
    public ReleaseSoulC2SPacket() {}

    public ReleaseSoulC2SPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            // Only works when player is an incarnated soul
            if (!IncarnationDataUtil.isIncarnatedSoul(player)) {
                player.sendSystemMessage(Component.literal("You are not an incarnated soul.").withStyle(ChatFormatting.RED));
                return;
            }

            // Cannot release while linked to an online vessel
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(player);
            // Only an online vessel blocks release; a linked vessel that is offline is allowed,
            // and the link itself is cleared further down.
            if (vesselUUID != null && player.getServer() != null) {
                ServerPlayer vessel = player.getServer().getPlayerList().getPlayer(vesselUUID);
                if (vessel != null) {
                    player.sendSystemMessage(Component.literal("You cannot release your soul while linked to a vessel.").withStyle(ChatFormatting.RED));
                    return;
                }
            }

            // Advancing the cycle by one makes it differ from the game tick IncarnateC2SPacket
            // recorded as the cycle for this incarnation.
            long currentCycle = IncarnationDataUtil.getIncarnationCycle(player);
            IncarnationDataUtil.setIncarnationCycle(player, currentCycle + 1L);
            // IncarnateC2SPacket removes this flag again if the player later incarnates.
            IncarnationDataUtil.tag(player).putBoolean("soul_released", true);

            // Wipe jujutsu data
            ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
            // Without the capability the wipe and its sync are skipped, but the incarnation data
            // below is still cleared.
            if (cap != null) {
                cap.wipe(player);
                PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), player);
            }

            // Clear incarnation data
            IncarnationDataUtil.setIncarnatedSoul(player, false);
            IncarnationDataUtil.setVesselUUID(player, null);
            IncarnationDataUtil.setInnateDomainTravelUnlocked(player, false);
            IncarnationDataUtil.setPendingShrines(player, new ListTag());
            IncarnationDataUtil.setShrinePositions(player, Collections.emptyList());
            // Only the listed keys are removed; others such as fragment_count and
            // incarnation_cycle stay, and the put at the end stores the tag back because
            // getCompound returns a detached new tag when the key is missing.
            CompoundTag data = player.getPersistentData().getCompound("sorcery_age_incarnation");
            data.putBoolean("incarnated_soul", false);
            data.remove("owner_uuid");
            data.remove("owner_name");
            data.remove("stored_total_exp");
            data.remove("stored_total_max_ce");
            data.remove("stored_total_fragments");
            data.remove("vessel_uuid");
            player.getPersistentData().put("sorcery_age_incarnation", data);

            // Return to survival at world spawn
            player.setGameMode(GameType.SURVIVAL);
            ServerLevel overworld = player.getServer().overworld();
            BlockPos spawnPos = overworld.getSharedSpawnPos();
            // Teleports to the centre of the Overworld shared spawn block at its Y, from whatever
            // dimension the player is in, keeping the player's current rotation.
            player.teleportTo(overworld, spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, player.getYRot(), player.getXRot());

            // Sync cleared state to client
            IncarnationPacketHandler.INSTANCE.sendTo(
                    new SyncIncarnationStateS2CPacket(
                            false,
                            null,
                            false,
                            false,
                            ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                            ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                            false,
                            null,
                            0,
                            player.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                            0,
                            false
                    ),
                    player.connection.connection,
                    NetworkDirection.PLAY_TO_CLIENT
            );

            // The cleared state sent just above passes false, null and zero where
            // IncarnateC2SPacket sends the live vessel technique, takeover ticks, shrine count and
            // severance readiness, alongside the current config and gamerule values.
            player.sendSystemMessage(Component.literal("Your soul has been released. You are no longer incarnated.").withStyle(ChatFormatting.GOLD));
        });
        ctx.setPacketHandled(true);
    }
}
