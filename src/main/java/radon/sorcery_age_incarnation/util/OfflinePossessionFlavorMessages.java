/*
 * Sends a vessel a few chat lines hinting at what its incarnated did while the vessel was offline,
 * chosen from counters stored in the incarnated's incarnation data.
 */
package radon.sorcery_age_incarnation.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class OfflinePossessionFlavorMessages {
    private OfflinePossessionFlavorMessages() {
    }

    /**
     * The counters are only read here and are left unchanged.
     */
    public static void sendVesselFlavor(ServerPlayer vessel, ServerPlayer incarnated) {
        int mobKills = IncarnationDataUtil.getOfflineMobKills(incarnated);
        int playerKills = IncarnationDataUtil.getOfflinePlayerKills(incarnated);
        int mined = IncarnationDataUtil.getOfflineBlocksMined(incarnated);
        boolean died = IncarnationDataUtil.getOfflineDied(incarnated);

        // The general tiredness line is sent once when any counter shows activity; it comes before
        // the specific lines, which follow in a fixed order.
        if (mobKills > 0 || playerKills > 0 || mined > 0 || died) {
            vessel.m_213846_(
                    Component.m_237113_("You feel strangely tired and exhausted, like you've been running.")
                            .m_130940_(ChatFormatting.GRAY));
        }

        if (mobKills > 0) {
            vessel.m_213846_(Component.m_237113_("Specks of blood dot your fists.")
                    .m_130940_(ChatFormatting.DARK_RED));
        }

        if (playerKills > 0) {
            vessel.m_213846_(Component.m_237113_("You feel uneasy... Flashes of screams ring through your head.")
                    .m_130940_(ChatFormatting.RED));
        }

        if (died) {
            vessel.m_213846_(Component.m_237113_("A dull ache pulses through your body, like a memory of pain.")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }

        // Mining gets its own line only above 20 blocks; 5 mined blocks and nothing else triggers
        // only the general line.
        if (mined > 20) {
            vessel.m_213846_(Component.m_237113_("Your hands feel raw and calloused.")
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }
}
