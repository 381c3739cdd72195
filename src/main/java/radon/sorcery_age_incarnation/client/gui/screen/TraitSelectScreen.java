/*
 * Lets the player toggle any number of traits for a cursed technique fixed at construction, then
 * sends the technique and the chosen set to the server in one packet. The chosen set lives in this
 * screen and survives every rebuild, while the widgets are recreated by rebuildButtons whenever a
 * trait is toggled, the list is scrolled or the m_7856_ override runs. Only a window of the trait
 * enum is shown at once: scrollOffset picks its first entry. The scroll handler and the render
 * pass both read maxVisibleButtons, which only rebuildButtons computes.
 */
package radon.sorcery_age_incarnation.client.gui.screen;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.ApplyTechniqueChoiceC2SPacket;

public class TraitSelectScreen extends Screen {
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 2;
    private static final int PANEL_PADDING = 12;
    private static final int HEADER_HEIGHT = 30;
    private static final int FOOTER_HEIGHT = 32;
    private static final int SELECTED_COLOR = 0xFF4CAF50; // Green
    private static final int UNSELECTED_COLOR = 0xFF555577; // Gray
    
    private final CursedTechnique selectedTechnique;
    /**
     * EnumSet keeps the selection free of duplicates and iterates in the enum's declared order,
     * whatever order the player clicked in.
     */
    private final Set<Trait> selectedTraits = EnumSet.noneOf(Trait.class);
    /**
     * Index into Trait.values() of the first visible row, kept within 0..maxScroll by
     * rebuildButtons and the scroll handler.
     */
    private int scrollOffset = 0;
    /**
     * Stays 0 until the first rebuild, and can be 0 or below on very short screens, in which case
     * no trait rows are made.
     */
    private int maxVisibleButtons;

    public TraitSelectScreen(CursedTechnique technique) {
        super(Component.m_237113_("Select Traits"));
        this.selectedTechnique = technique;
    }

    /**
     * Resets scrolling to the top and builds the widgets from the current size; traits already
     * selected are kept.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.scrollOffset = 0;
        rebuildButtons();
    }

    /**
     * Rebuilds the trait rows plus the OK and Back buttons from the current scroll position and
     * selection; it runs again after each toggle and scroll, and its panel geometry must match the
     * one in the render method.
     */
    private void rebuildButtons() {
        this.m_169413_();
        Trait[] traits = Trait.values();
        
        // Calculate max visible buttons based on screen height
        int panelHeight = this.f_96544_ - 40;
        int contentAreaHeight = panelHeight - HEADER_HEIGHT - FOOTER_HEIGHT - PANEL_PADDING;
        // Each row takes 22 pixels. Example: a height field of 240 gives a 200-pixel panel, 200 -
        // 30 - 32 - 12 = 126 pixels of content and 126 / 22 = 5 rows.
        maxVisibleButtons = contentAreaHeight / (BUTTON_HEIGHT + BUTTON_SPACING);
        
        int panelWidth = BUTTON_WIDTH + PANEL_PADDING * 2;
        // Centers the 224-pixel panel (200 + 2 × 12) horizontally; it always starts 20 pixels from
        // the top.
        int panelX = (this.f_96543_ - panelWidth) / 2;
        int panelY = 20;
        
        int buttonX = panelX + PANEL_PADDING;
        int startY = panelY + HEADER_HEIGHT;
        
        // Clamp scroll offset
        int maxScroll = Math.max(0, traits.length - maxVisibleButtons);
        // A resize can shrink maxVisibleButtons after scrolling; with 12 traits and 5 rows the
        // offsets run 0..7, so an offset of 9 left over from a taller window is pulled back to 7.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;

        // Create trait buttons
        for (int i = 0; i < maxVisibleButtons && (i + scrollOffset) < traits.length; i++) {
            // Row i shows the trait at i + scrollOffset; the loop stops at the row limit or the
            // end of the enum, whichever comes first.
            Trait trait = traits[i + scrollOffset];
            int y = startY + i * (BUTTON_HEIGHT + BUTTON_SPACING);
            
            boolean isSelected = selectedTraits.contains(trait);
            String prefix = isSelected ? "✔ " : "  ";
            // Unselected traits get two spaces instead of the check mark so the names stay roughly
            // aligned.
            Component label = Component.m_237113_(prefix).m_7220_(trait.getName());

            // Each button captures its own trait, so toggling follows the trait rather than the
            // row position, which shifts with scrolling.
            this.m_142416_(Button.m_253074_(label, button -> {
                if (selectedTraits.contains(trait)) {
                    selectedTraits.remove(trait);
                } else {
                    selectedTraits.add(trait);
                }
                // Labels are fixed when a button is built, so the whole set is rebuilt to redraw
                // the mark; scrollOffset is kept, so the list does not jump.
                rebuildButtons(); // Refresh to show updated checkmark
            }).m_252794_(buttonX, y).m_253046_(BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
        }

        // OK button
        int okButtonX = panelX + PANEL_PADDING;
        // OK and Back share one row 4 pixels into the footer, OK left-aligned and Back
        // right-aligned, each 60 pixels wide.
        int okButtonY = panelY + panelHeight - FOOTER_HEIGHT + 4;
        this.m_142416_(Button.m_253074_(Component.m_237113_("OK"), button -> {
            // Sends whatever is selected, including an empty set if nothing was toggled.
            IncarnationPacketHandler.INSTANCE.sendToServer(new ApplyTechniqueChoiceC2SPacket(selectedTechnique, selectedTraits));
            this.m_7379_();
        }).m_252794_(okButtonX, okButtonY).m_253046_(60, BUTTON_HEIGHT).m_253136_());
        
        // Back button
        int backButtonX = panelX + panelWidth - PANEL_PADDING - 60;
        // Opens a fresh technique screen; the traits picked here are not passed to it.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> {
            // Go back to technique select screen
            Minecraft.m_91087_().m_91152_(new TechniqueSelectScreen());
        }).m_252794_(backButtonX, okButtonY).m_253046_(60, BUTTON_HEIGHT).m_253136_());
    }

    /**
     * Moves one row per event whatever the size of delta: positive scrolls up, negative scrolls
     * down, zero changes nothing but still rebuilds. The event is always reported as handled.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        Trait[] traits = Trait.values();
        // Uses maxVisibleButtons from the last rebuild, so it matches the rows currently on
        // screen.
        int maxScroll = Math.max(0, traits.length - maxVisibleButtons);
        
        if (delta > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (delta < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        
        rebuildButtons();
        return true;
    }

    /**
     * Draws a 2-pixel shadow, a 1-pixel border and the background before the superclass render so
     * the widgets appear over the panel, then draws the header text over everything.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw dark background
        this.m_280273_(guiGraphics);

        int panelWidth = BUTTON_WIDTH + PANEL_PADDING * 2;
        int panelHeight = this.f_96544_ - 40;
        int panelX = (this.f_96543_ - panelWidth) / 2;
        int panelY = 20;
        
        // Panel shadow
        guiGraphics.m_280509_(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, 0xFF1A1A1A);
        // Panel border
        guiGraphics.m_280509_(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, 0xFF3D3D5C);
        // Panel background
        guiGraphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF1E1E2E);

        // Render widgets on top
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Draw header
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 6, 0xE5C6FF);
        guiGraphics.m_280653_(this.f_96547_, 
            Component.m_237113_("Technique: ").m_7220_(selectedTechnique.getName()), 
            this.f_96543_ / 2, panelY + 18, 0xAAAAAA);
        
        // Draw scroll indicator if needed
        Trait[] traits = Trait.values();
        // Hidden when every trait fits.
        if (traits.length > maxVisibleButtons) {
            // Shows the 1-based range on screen; e.g. offset 3 with 5 rows of 12 traits reads "4-8
            // / 12".
            String scrollInfo = (scrollOffset + 1) + "-" + Math.min(scrollOffset + maxVisibleButtons, traits.length) + " / " + traits.length;
            guiGraphics.m_280137_(this.f_96547_, scrollInfo, this.f_96543_ / 2, panelY + panelHeight - FOOTER_HEIGHT - 10, 0x888888);
        }
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
