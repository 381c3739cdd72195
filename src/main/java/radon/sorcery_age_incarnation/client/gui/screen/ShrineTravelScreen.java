/*
 * Lists up to 20 fragment buttons in a two-column grid, sized from the client's available shrine
 * count. Each button sends ShrineTeleportRequestC2SPacket with its zero-based index and then
 * closes the screen. computePanelHeight sizes the panel from the row count, clamped to between 126
 * and 238 pixels. init and render each recompute that height from the current count using 20-pixel
 * rows, so both must keep the same formula, or the drawn panel and the placed buttons drift apart.
 * With no fragments, one empty row is still reserved and a notice is shown.
 */
package radon.sorcery_age_incarnation.client.gui.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.ShrineTeleportRequestC2SPacket;

public class ShrineTravelScreen extends Screen {
    private static final ResourceLocation PANEL_BACKGROUND = new ResourceLocation("textures/gui/advancements/backgrounds/nether.png");
    private static final int PANEL_WIDTH = 278;
    private static final int PANEL_MIN_HEIGHT = 126;
    private static final int PANEL_MAX_HEIGHT = 238;
    private static final int INNER_PADDING = 10;

    public ShrineTravelScreen() {
        super(Component.m_237113_("Fragment Travel"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 110;
        int buttonHeight = 20;
        int spacingX = 10;
        int spacingY = 4;
        int columns = 2;

        // Caps the list at 20 buttons, which is ten rows. Example: 3 fragments give ceil(1.5) = 2
        // rows, a 44-pixel content block and a 132-pixel panel, and the buttons keep their 20
        // pixels since (132 - 88 + 4) / 2 - 4 = 20. A count of zero or less still gives one row,
        // so the panel is clamped up to 126.
        int shrineCount = Math.min(20, ClientIncarnationState.getAvailableShrineCount());
        int rows = Math.max(1, (int) Math.ceil(shrineCount / (double) columns));
        int panelHeight = computePanelHeight(rows, buttonHeight, spacingY);
        // Past six rows the panel is clamped, so the buttons get shorter to keep every row between
        // the 36 pixel header and the 52 pixels left for the Close button.
        buttonHeight = Math.min(buttonHeight, (panelHeight - 88 + spacingY) / rows - spacingY);

        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - panelHeight) / 2;

        int totalWidth = (buttonWidth * columns) + spacingX;
        // The grid is 2 * 110 + 10 = 230 pixels wide, so it starts (278 - 230) / 2 = 24 pixels
        // into the panel.
        int startX = panelX + (PANEL_WIDTH - totalWidth) / 2;
        int startY = panelY + 36;

        for (int i = 0; i < shrineCount; i++) {
            int column = i % columns;
            int row = i / columns;
            int buttonX = startX + column * (buttonWidth + spacingX);
            int buttonY = startY + row * (buttonHeight + spacingY);
            // A per-iteration copy of the loop index for the lambda, which cannot capture the
            // changing i. Labels are one-based, while the packet carries the zero-based index.
            int shrineIndex = i;

            this.m_142416_(Button.m_253074_(Component.m_237113_("Fragment " + (i + 1)), button -> {
                IncarnationPacketHandler.INSTANCE.sendToServer(new ShrineTeleportRequestC2SPacket(shrineIndex));
                this.m_7379_();
            }).m_252794_(buttonX, buttonY)
                    .m_253046_(buttonWidth, buttonHeight)
                    .m_253136_());
        }

        // The Close button is centered, since (278 - 80) / 2 = 99, and it ends 4 pixels above the
        // bottom of the panel.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> this.m_7379_())
                .m_252794_(panelX + 99, panelY + panelHeight - 24)
                .m_253046_(80, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int buttonHeight = 20;
        int spacingY = 4;
        // The same row count as in init, written with 2.0 for the two columns. If this and init
        // disagree, the frame no longer matches the buttons.
        int rows = Math.max(1, (int) Math.ceil(Math.min(20, ClientIncarnationState.getAvailableShrineCount()) / 2.0));
        int panelHeight = computePanelHeight(rows, buttonHeight, spacingY);

        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - panelHeight) / 2;

        guiGraphics.m_280509_(panelX - 2, panelY - 2, panelX + PANEL_WIDTH + 2, panelY + panelHeight + 2, 0xFF1A1A1A);
        guiGraphics.m_280509_(panelX - 1, panelY - 1, panelX + PANEL_WIDTH + 1, panelY + panelHeight + 1, 0xFFBDBDBD);
        guiGraphics.m_280163_(PANEL_BACKGROUND, panelX, panelY, 0.0F, 0.0F, PANEL_WIDTH, panelHeight, 16, 16);
        // The tint band runs from 20 pixels below the top of the panel to 34 above its bottom,
        // which ends 10 pixels above the Close button.
        guiGraphics.m_280509_(
                panelX + INNER_PADDING,
                panelY + INNER_PADDING + 10,
                panelX + PANEL_WIDTH - INNER_PADDING,
                panelY + panelHeight - 34,
                0x7A2F1010
        );

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, f_96543_ / 2, panelY + 8, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Select a fragment. Movement is limited to 100 blocks from it."), f_96543_ / 2, panelY + 20, 0xE5C6FF);

        // The notice is drawn at the first row's y, which is empty because no buttons were added.
        if (ClientIncarnationState.getAvailableShrineCount() <= 0) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("No active fragments available."), f_96543_ / 2, panelY + 34, 0xFF8888);
        }
    }

    private static int computePanelHeight(int rows, int buttonHeight, int spacingY) {
        int contentRowsHeight = (rows * buttonHeight) + (Math.max(0, rows - 1) * spacingY);
        // Header 36, rows, then 18 + 20 + 14 for the gap, Close button and margin. Example: 10
        // rows give 236 + 88 = 324, which is clamped to 238; init then shortens those rows' buttons
        // to 11 pixels.
        int desired = 36 + contentRowsHeight + 18 + 20 + 14;
        return Math.max(PANEL_MIN_HEIGHT, Math.min(PANEL_MAX_HEIGHT, desired));
    }

}
