/*
 * Draws a countdown of the remaining takeover ticks on the HUD, but only while the client
 * incarnation state reports an incarnation with a vessel UUID and no offline possession, and the
 * local player fails the m_5833_ check. Its vertical position is rebuilt every frame by counting
 * the lines that other overlays place above and below the ability line. This keeps the timer
 * beneath those lines as burnout and cooldown lines come and go.
 */
package radon.sorcery_age_incarnation.client.gui.overlay;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;

public final class TakeoverTimerOverlay {
    /**
     * Pose scale for the timer text. Coordinates are divided by it before drawing so that they
     * land at their unscaled screen positions.
     */
    private static final float SCALE = 0.6F;

    private TakeoverTimerOverlay() {
    }

    public static final IGuiOverlay OVERLAY = (gui, guiGraphics, partialTick, width, height) -> {
        Minecraft mc = gui.getMinecraft();
        if (mc.f_91074_ == null) return;
        if (!ClientIncarnationState.isIncarnated() || ClientIncarnationState.getVesselUUID() == null || ClientIncarnationState.isOfflinePossessing() || mc.f_91074_.m_5833_()) {
            return;
        }

        int remaining = ClientIncarnationState.getTakeoverRemainingTicks();
        if (remaining <= 0) return;

        ISorcererData cap = mc.f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap == null) return;

        // Lines drawn above the ability line by other overlays
        int aboveLineCount = 2;
        if (cap.hasTechnique(CursedTechnique.IDLE_TRANSFIGURATION)) {
            aboveLineCount += 1;
        }

        int lineHeight = mc.f_91062_.f_92710_;
        // Example with a line height of 9, two lines above, energy above zero and one burnout
        // line: 26 + 2 * 8 = 42, plus 4 gives 46, plus 9 for the ability line gives 55, plus 9
        // gives 64.
        int y = 26 + aboveLineCount * (lineHeight - 1);
        if (cap.getEnergy() > 0f) {
            y += 4;
        }
        y += lineHeight;

        int baseBelowLineCount = getBaseBelowLineCount(cap);
        // Place timer after base below-content (burnout/cooldowns/channel).
        y += baseBelowLineCount * lineHeight;

        Component text = Component.m_237110_("gui.sorcery_age_incarnation.takeover_timer", formatTicks(remaining))
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
        // The pose is scaled next, so y 64 becomes round(106.67) = 107 and x 20 becomes 33, which
        // land back near 64 and 20 on screen.
        int scaledX = Math.round(20 * (1.0F / SCALE));
        int scaledY = Math.round(y * (1.0F / SCALE));

        // The push and pop bracket the scale so that overlays drawn after this one are not shrunk
        // too.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(SCALE, SCALE, SCALE);
        guiGraphics.m_280430_(gui.m_93082_(), text, scaledX, scaledY, 0xFFFFFF);
        guiGraphics.m_280168_().m_85849_();
    };

    /**
     * Counts one line for any burnout, one for each toggled attack ability still on cooldown, and
     * one for a channeled attack on cooldown. A null channeled ability fails instanceof and adds
     * nothing.
     */
    private static int getBaseBelowLineCount(ISorcererData cap) {
        int count = 0;
        if (cap.getBurnout() > 0) count += 1;

        for (var ability : cap.getToggled()) {
            if (ability instanceof Ability.IAttack && cap.getRemainingCooldown(ability) > 0) {
                count += 1;
            }
        }

        var channeled = cap.getChanneled();
        if (channeled instanceof Ability.IAttack && cap.getRemainingCooldown(channeled) > 0) {
            count += 1;
        }

        return count;
    }

    private static String formatTicks(int ticks) {
        // Adding 19 before dividing rounds up to whole seconds, so 1201 ticks shows 01:01 and 1200
        // shows 01:00.
        int totalSeconds = Math.max(0, (ticks + 19) / 20);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
