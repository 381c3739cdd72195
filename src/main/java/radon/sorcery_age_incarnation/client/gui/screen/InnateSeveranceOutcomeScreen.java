/*
 * Shows a panel after Innate Severance is won, offering two choices. Each button marks the screen
 * submitted, then sends InnateSeveranceOutcomeChoiceC2SPacket with true for the vessel's body or
 * false for the former body, then closes the screen. The close override only goes through once
 * submitted is set, and both boolean hooks return false, so the screen stays open until a choice
 * has been sent.
 */
package radon.sorcery_age_incarnation.client.gui.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.InnateSeveranceOutcomeChoiceC2SPacket;

public class InnateSeveranceOutcomeScreen extends Screen {
    private static final ResourceLocation PANEL_BACKGROUND = new ResourceLocation("textures/gui/advancements/backgrounds/end.png");
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 150;

    /**
     * Gate for the close override. It must be set before m_7379_ is called, or the close is
     * ignored and the screen stays open.
     */
    private boolean submitted;

    public InnateSeveranceOutcomeScreen() {
        super(Component.m_237113_("Innate Severance"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - PANEL_HEIGHT) / 2;
        int buttonWidth = 210;
        // Centers the 210-pixel buttons in the 300-pixel panel: (300 - 210) / 2 places them 45
        // pixels in from the panel's left edge.
        int buttonX = panelX + (PANEL_WIDTH - buttonWidth) / 2;

        this.m_142416_(Button.m_253074_(Component.m_237113_("Inherit the Vessel's Body"), button -> {
            submitted = true;
            IncarnationPacketHandler.INSTANCE.sendToServer(new InnateSeveranceOutcomeChoiceC2SPacket(true));
            m_7379_();
        }).m_252794_(buttonX, panelY + 72)
                .m_253046_(buttonWidth, 20)
                .m_253136_());

        // The second button sits 26 pixels below the first, which is a 20-pixel button plus a
        // 6-pixel gap.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Return Your Former Body"), button -> {
            submitted = true;
            IncarnationPacketHandler.INSTANCE.sendToServer(new InnateSeveranceOutcomeChoiceC2SPacket(false));
            m_7379_();
        }).m_252794_(buttonX, panelY + 98)
                .m_253046_(buttonWidth, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - PANEL_HEIGHT) / 2;

        // The two fills make a frame: a dark ring two pixels wide, whose inner pixel is overdrawn
        // by a light ring. The texture then covers the panel body, with the texture size given as
        // 16 by 16.
        guiGraphics.m_280509_(panelX - 2, panelY - 2, panelX + PANEL_WIDTH + 2, panelY + PANEL_HEIGHT + 2, 0xFF1A1A1A);
        guiGraphics.m_280509_(panelX - 1, panelY - 1, panelX + PANEL_WIDTH + 1, panelY + PANEL_HEIGHT + 1, 0xFFBDBDBD);
        guiGraphics.m_280163_(PANEL_BACKGROUND, panelX, panelY, 0.0F, 0.0F, PANEL_WIDTH, PANEL_HEIGHT, 16, 16);
        // A translucent tint with alpha 0x7A sits behind the text and buttons. It is drawn before
        // the base render so the widgets, and then the text, appear on top of it.
        guiGraphics.m_280509_(panelX + 8, panelY + 24, panelX + PANEL_WIDTH - 8, panelY + PANEL_HEIGHT - 12, 0x7A101830);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, f_96543_ / 2, panelY + 8, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("You won Innate Severance."), f_96543_ / 2, panelY + 28, 0xE5C6FF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Choose how to finalize your new form."), f_96543_ / 2, panelY + 42, 0xFFFFFF);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * Passes to the base close only after a choice has been sent. Any other close request leaves
     * the screen open.
     */
    @Override
    public void m_7379_() {
        if (submitted) {
            super.m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
