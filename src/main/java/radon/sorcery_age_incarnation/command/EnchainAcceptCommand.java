/*
 * Registers /jjk_enchain_accept <uuid> so a vessel can accept an enchain request. accept checks in
 * turn that the source yields a ServerPlayer, that the argument parses as a UUID equal to the
 * pending enchain UUID stored on that vessel, and that the requester is found by that UUID on the
 * server. Only then does it clear the request, mark the requester's pact accepted and push a full
 * state sync to the requester. Any failed check returns 0.
 */
package radon.sorcery_age_incarnation.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class EnchainAcceptCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("jjk_enchain_accept")
                .then(Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes(ctx -> accept(ctx.getSource(), StringArgumentType.getString(ctx, "uuid")))
                )
        );
    }

    public static int accept(CommandSourceStack stack, String uuidStr) {
        ServerPlayer vessel = stack.m_230896_();

        if (vessel == null) return 0;

        UUID incarnatedUUID;

        try {
            incarnatedUUID = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException ex) {
            return 0;
        }

        // A vessel with no pending request also fails here, because equals against null is false.
        if (!incarnatedUUID.equals(IncarnationDataUtil.getPendingEnchainUUID(vessel))) {
            vessel.m_213846_(Component.m_237113_("No pending enchain request."));
            return 0;
        }

        ServerPlayer incarnated = vessel.m_20194_() != null
                ? vessel.m_20194_().m_6846_().m_11259_(incarnatedUUID)
                : null;

        // Returning before the clear leaves the request pending, so the vessel can accept it again
        // once the requester can be found.
        if (incarnated == null) return 0;

        IncarnationDataUtil.setPendingEnchainUUID(vessel, null);
        IncarnationDataUtil.setEnchainPactAccepted(incarnated, true);

        // Fields one and three are sent as literal true, in the positions where syncAllPlayers
        // sends isIncarnatedSoul and isEnchainPactAccepted. The pact flag was stored just above,
        // so the client matches the server state. Only the requester is sent this packet.
        IncarnationPacketHandler.INSTANCE.sendTo(new SyncIncarnationStateS2CPacket(
                        true,
                        IncarnationDataUtil.getVesselUUID(incarnated),
                        true,
                        IncarnationDataUtil.isOfflinePossessing(incarnated),
                        ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                        ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                        IncarnationDataUtil.isUsingVesselTechnique(incarnated),
                        IncarnationDataUtil.resolveActiveVesselTechniqueForSync(incarnated),
                        IncarnationDataUtil.getTakeoverRemainingTicksForSync(incarnated),
                        incarnated.m_284548_().m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                        IncarnationDataUtil.getAvailableShrineCount(incarnated),
                        IncarnationDataUtil.isInnateSeveranceReady(incarnated)
                ), incarnated.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT);

        return 1;
    }
}
