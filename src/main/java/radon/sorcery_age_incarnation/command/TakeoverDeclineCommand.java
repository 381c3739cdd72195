/*
 * Lets a vessel refuse a pending takeover by UUID. A matching request is cleared, the vessel is
 * told, and the requester is notified if online. A malformed or mismatched UUID leaves the stored
 * request unchanged.
 */
package radon.sorcery_age_incarnation.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class TakeoverDeclineCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("jjk_takeover_decline")
                .then(Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes(context -> decline(context.getSource(), StringArgumentType.getString(context, "uuid")))
                        )

        );
    }

    /**
     * Returns 0 without a message for a non-player source or a UUID that does not parse. Returns 1
     * once the request is cleared, whether or not the requester can be reached.
     */
    public static int decline(CommandSourceStack stack, String uuidStr) {
        ServerPlayer vessel = stack.m_230896_();
        if (vessel == null) return 0;

        UUID incarnatedUUID;
        try { incarnatedUUID = UUID.fromString(uuidStr); }
        catch (IllegalArgumentException e) { return 0; }

        // Only the pending requester's request is cleared, and that requester is told.
        if (!incarnatedUUID.equals(IncarnationDataUtil.getPendingTakeoverUUID(vessel))) {
            vessel.m_213846_(Component.m_237113_("No pending takeover request."));
            return 0;
        }
        IncarnationDataUtil.setPendingTakeoverUUID(vessel, null);
        vessel.m_213846_(Component.m_237113_("Takeover declined."));

        // The requester is looked up only after the request is cleared, so an offline requester
        // still has the request removed and simply gets no message.
        if (vessel.m_20194_() != null) {
            ServerPlayer incarnated = vessel.m_20194_().m_6846_().m_11259_(incarnatedUUID);
            if (incarnated != null) incarnated.m_213846_(Component.m_237113_("Your takeover request was declined."));
        }
        return 1;
    }
}
