/*
 * Shows incarnation prompts to the local player: a screen for the innate severance outcome, and
 * chat prompts for takeover and Enchain requests. Each chat prompt is two messages, a coloured
 * line naming the requester and a line holding clickable [ACCEPT] and [DECLINE] buttons whose
 * click runs a command carrying the requester's UUID. Every entry point returns early when
 * f_91074_ is null, so nothing is shown without a local player.
 */
package radon.sorcery_age_incarnation.client;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import radon.sorcery_age_incarnation.client.gui.screen.InnateSeveranceOutcomeScreen;

public final class ClientPromptHandler {
    private ClientPromptHandler() {
    }

    /**
     * Needs no data: the outcome screen is built with no arguments.
     */
    public static void openInnateSeveranceOutcome() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        mc.m_91152_(new InnateSeveranceOutcomeScreen());
    }

    public static void showTakeoverPrompt(String requesterName, UUID requesterUUID) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        mc.f_91074_.m_213846_(Component.m_237113_(requesterName + " requested takeover")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));

        // Clicking runs a command such as /jjk_takeover_accept followed by the UUID in its
        // standard string form, so the requester is identified by UUID rather than by the display
        // name.
        MutableComponent acceptBtn = Component.m_237113_("[ACCEPT]")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .m_130938_(style -> style.m_131142_(
                        new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/jjk_takeover_accept " + requesterUUID)));

        MutableComponent declineBtn = Component.m_237113_("[DECLINE]")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                .m_130938_(style -> style.m_131142_(
                        new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/jjk_takeover_decline " + requesterUUID)));

        // Four leading spaces indent the buttons and two spaces separate them, giving "
        // [ACCEPT]  [DECLINE]".
        mc.f_91074_.m_213846_(Component.m_237113_("    ").m_7220_(acceptBtn)
                .m_130946_("  ").m_7220_(declineBtn));
    }

    public static void showEnchainPrompt(String requesterName, UUID requesterUUID) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        // Same two-message layout as the takeover prompt, with a darker colour and the enchain
        // commands instead.
        mc.f_91074_.m_213846_(Component.m_237113_(requesterName + " requested Enchain")
                .m_130940_(ChatFormatting.DARK_PURPLE));

        MutableComponent acceptBtn = Component.m_237113_("[ACCEPT]")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .m_130938_(style -> style.m_131142_(
                        new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/jjk_enchain_accept " + requesterUUID)));

        MutableComponent declineBtn = Component.m_237113_("[DECLINE]")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                .m_130938_(style -> style.m_131142_(
                        new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/jjk_enchain_decline " + requesterUUID)));

        mc.f_91074_.m_213846_(Component.m_237113_("    ").m_7220_(acceptBtn)
                .m_130946_("  ").m_7220_(declineBtn));
    }
}
