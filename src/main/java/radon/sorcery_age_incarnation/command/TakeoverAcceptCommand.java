/*
 * Handles a vessel accepting a pending takeover named by UUID. The handler checks the UUID against
 * the vessel's stored request, finds the requesting player online, refuses while the vessel is
 * locked, and only then clears the request and applies the takeover.
 */
package radon.sorcery_age_incarnation.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import radon.sorcery_age_incarnation.event.IncarnationLifecycleEventHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class TakeoverAcceptCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("jjk_takeover_accept")
                .then(Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes(context -> accept(context.getSource(), StringArgumentType.getString(context, "uuid")))
                        )
        );
    }

    /**
     * Returns 0 with no message when the source has no player, the string is not a valid UUID, or
     * the requester is offline. All of these paths leave the stored request in place.
     */
    public static int accept(CommandSourceStack stack, String uuidStr) {
        ServerPlayer vessel = stack.m_230896_();
        if (vessel == null) return 0;

        UUID incarnatedUUID;
        try {
            incarnatedUUID = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            return 0;
        }

        if (!incarnatedUUID.equals(IncarnationDataUtil.getPendingTakeoverUUID(vessel))) {
            vessel.m_213846_(Component.m_237113_("No pending takeover request."));
            return 0;
        }

        ServerPlayer incarnated = vessel.m_20194_() != null
                ? vessel.m_20194_().m_6846_().m_11259_(incarnatedUUID) : null;

        if (incarnated == null) return 0;

        // This check runs after both lookups and does not clear the request, so the vessel can
        // accept again once the lock lifts.
        if (IncarnationLifecycleEventHandler.isVesselTakeoverLocked(vessel)) {
            vessel.m_213846_(Component.m_237113_("Takeover is locked while you are downed.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }

        // The request is cleared before the takeover is applied, so a repeated accept fails the
        // pending check instead of applying the takeover a second time.
        IncarnationDataUtil.setPendingTakeoverUUID(vessel, null);
        TakeoverResponseC2SPacket.applyTakeover(vessel, incarnated);
        return 1;
    }
}
