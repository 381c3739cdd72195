/*
 * Lets the player pick any CursedTechnique from a scrollable list. Clicking an entry replaces this
 * screen with a TraitSelectScreen for that technique. Only as many buttons as fit the window
 * height exist at once: rebuildButtons clears them and re-adds them starting from scrollOffset,
 * and both init and every scroll event call it. render draws the panel and, when the list
 * overflows, a range counter.
 */
package radon.sorcery_age_incarnation.client.gui.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;

public class TechniqueSelectScreen extends Screen {
    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 2;
    private static final int PANEL_PADDING = 12;
    private static final int HEADER_HEIGHT = 30;

    /**
     * Index of the first technique shown. init resets it and rebuildButtons clamps it.
     */
    private int scrollOffset = 0;
    /**
     * The number of rows that fit. rebuildButtons sets it, and the scroll handler and render read
     * it, so a rebuild must happen before they run.
     */
    private int maxVisibleButtons;

    public TechniqueSelectScreen() {
        super(Component.m_237113_("Select Cursed Technique"));
    }

    public static void open() {
        // Always installs a fresh instance, so the list starts at the top.
        Minecraft.m_91087_().m_91152_(new TechniqueSelectScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        scrollOffset = 0;
        rebuildButtons();
    }

    private void rebuildButtons() {
        // Drops the previous set of buttons so that a rebuild does not stack a new set over the
        // old one.
        this.m_169413_();
        CursedTechnique[] techniques = CursedTechnique.values();

        int panelHeight = f_96544_ - 40;
        int contentAreaHeight = panelHeight - HEADER_HEIGHT - PANEL_PADDING;
        // Example: a height of 240 gives a 200-pixel panel and 158 pixels of content, and 158 / 22
        // = 7 rows.
        maxVisibleButtons = contentAreaHeight / (BUTTON_HEIGHT + BUTTON_SPACING);

        int panelX = (f_96543_ - BUTTON_WIDTH - PANEL_PADDING * 2) / 2;
        int panelY = 20;
        int buttonX = panelX + PANEL_PADDING;
        int startY = panelY + HEADER_HEIGHT;

        // With 20 techniques and 7 rows, the offset stays between 0 and 13. The clamp also catches
        // a resize that lowers the row count below the current offset.
        int maxScroll = Math.max(0, techniques.length - maxVisibleButtons);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;

        for (int i = 0; i < maxVisibleButtons; i++) {
            int idx = i + scrollOffset;
            // Stops early when fewer techniques remain than the rows that fit.
            if (idx >= techniques.length) break;
            CursedTechnique technique = techniques[idx];
            int y = startY + i * (BUTTON_HEIGHT + BUTTON_SPACING);

            this.m_142416_(Button.m_253074_(technique.getName(), button -> {
                Minecraft.m_91087_().m_91152_(new TraitSelectScreen(technique));
            }).m_252794_(buttonX, y).m_253046_(BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        CursedTechnique[] techniques = CursedTechnique.values();
        int maxScroll = Math.max(0, techniques.length - maxVisibleButtons);

        // A positive delta moves up the list and a negative delta moves down, one entry per event.
        // The buttons are rebuilt even when the offset did not change, and the event is always
        // reported as handled.
        if (delta > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (delta < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }

        rebuildButtons();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        // The width and x position match rebuildButtons: the panel is 220 + 24 = 244 pixels wide
        // and centered, so the buttons sit 12 pixels inside it.
        int panelWidth = BUTTON_WIDTH + PANEL_PADDING * 2;
        int panelHeight = f_96544_ - 40;
        int panelX = (f_96543_ - panelWidth) / 2;
        int panelY = 20;

        guiGraphics.m_280509_(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, 0xFF1A1A1A);
        guiGraphics.m_280509_(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, 0xFF3D3D5C);
        guiGraphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF1E1E2E);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, f_96543_ / 2, panelY + 8, 0xE5C6FF);

        CursedTechnique[] techniques = CursedTechnique.values();
        if (techniques.length > maxVisibleButtons) {
            // Shows a one-based range. For example, offset 0 with 7 rows out of 20 gives 1-7 / 20,
            // and the min keeps the end of the range from passing the total.
            String scrollInfo = (scrollOffset + 1) + "-" + Math.min(scrollOffset + maxVisibleButtons, techniques.length) + " / " + techniques.length;
            guiGraphics.m_280137_(this.f_96547_, scrollInfo, f_96543_ / 2, panelY + panelHeight - 12, 0x888888);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
