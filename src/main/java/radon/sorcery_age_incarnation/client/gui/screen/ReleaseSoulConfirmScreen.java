/*
 * Asks the player to confirm releasing their soul. Proceed sends ReleaseSoulC2SPacket and then
 * closes the screen, while Cancel closes it without sending anything. Close is not overridden
 * here, and the pause hook returns false.
 */
package radon.sorcery_age_incarnation.client.gui.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.ReleaseSoulC2SPacket;

public class ReleaseSoulConfirmScreen extends Screen {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 130;

    public ReleaseSoulConfirmScreen() {
        super(Component.m_237113_("Release Soul"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - PANEL_HEIGHT) / 2;

        int buttonWidth = 100;

        // Each button sits 30 pixels in from its side. Proceed spans 30 to 130, and Cancel starts
        // at 300 - 30 - 100 = 170, leaving a 40-pixel gap. Both buttons end 15 pixels above the
        // bottom of the 130-pixel panel.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Proceed"), button -> {
            IncarnationPacketHandler.INSTANCE.sendToServer(new ReleaseSoulC2SPacket());
            this.m_7379_();
        }).m_252794_(panelX + 30, panelY + 95)
                .m_253046_(buttonWidth, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            this.m_7379_();
        }).m_252794_(panelX + PANEL_WIDTH - 30 - buttonWidth, panelY + 95)
                .m_253046_(buttonWidth, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - PANEL_HEIGHT) / 2;

        // The fills go dark ring, light ring, then solid body, and each one overwrites the inside
        // of the previous one, so this order draws a two-pixel frame.
        guiGraphics.m_280509_(panelX - 2, panelY - 2, panelX + PANEL_WIDTH + 2, panelY + PANEL_HEIGHT + 2, 0xFF1A1A1A);
        guiGraphics.m_280509_(panelX - 1, panelY - 1, panelX + PANEL_WIDTH + 1, panelY + PANEL_HEIGHT + 1, 0xFFBDBDBD);
        guiGraphics.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xFF2A1A1A);

        // Widgets are drawn after the panel so the buttons sit on top of it. The warning text is
        // drawn last.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237113_("WARNING").m_130944_(ChatFormatting.BOLD, ChatFormatting.RED),
                f_96543_ / 2, panelY + 12, 0xFF5555);

        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237113_("This will release your soul, wiping"),
                f_96543_ / 2, panelY + 38, 0xFFFFFF);

        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237113_("your technique and traits."),
                f_96543_ / 2, panelY + 52, 0xFFFFFF);

        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237113_("This action cannot be undone."),
                f_96543_ / 2, panelY + 72, 0xFFAAAA);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
