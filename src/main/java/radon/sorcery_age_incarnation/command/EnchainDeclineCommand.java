/*
 * Registers /jjk_enchain_decline <uuid>, letting a vessel refuse a pending enchain request from
 * the player with that UUID. Unlike acceptance, the request is cleared and the vessel is told
 * before the requester is looked up, so declining works even when the requester cannot be found.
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

public class EnchainDeclineCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("jjk_enchain_decline")
                .then(Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes(ctx -> decline(ctx.getSource(), StringArgumentType.getString(ctx, "uuid")))
                )
        );
    }

    /**
     * Once the UUID parses and names the vessel's pending requester, that request is cleared.
     */
    public static int decline(CommandSourceStack stack, String uuidStr) {
        ServerPlayer vessel = stack.m_230896_();
        if (vessel == null) return 0;
        UUID incarnatedUUID;
        try {
            incarnatedUUID = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        // Having no pending request also fails here, because equals against null is false. A
        // malformed UUID already returned 0 above without any message.
        if (!incarnatedUUID.equals(IncarnationDataUtil.getPendingEnchainUUID(vessel))) {
            vessel.m_213846_(Component.m_237113_("No pending enchain request."));
            return 0;
        }
        IncarnationDataUtil.setPendingEnchainUUID(vessel, null);
        vessel.m_213846_(Component.m_237113_("Enchain request declined."));

        // Notifying the requester is best effort: if they are not found, the command still returns
        // 1.
        ServerPlayer incarnated = vessel.m_20194_() != null ? vessel.m_20194_().m_6846_().m_11259_(incarnatedUUID) : null;
        if (incarnated != null) {
            incarnated.m_213846_(Component.m_237113_("Your enchain request was declined."));
        }
        return 1;
    }
}
