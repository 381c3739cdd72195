// Stand-in for the Jujutsu Kaisen mod's JujutsuScreen: its menu of tabs, a 252 by 140 window centred
// on the screen showing the selected tab's canvas, title and widgets, with the icons of the tabs
// whose isUnlocked() holds above it. A click on an icon selects that tab; other clicks, drags and
// scrolls go to the selected tab.
package radon.jujutsu_kaisen.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTabType;

public class JujutsuScreen extends Screen {
    private static final int WINDOW_WIDTH = 252;
    private static final int WINDOW_HEIGHT = 140;
    private static final ResourceLocation WINDOW = new ResourceLocation("jujutsu_kaisen", "textures/gui/window.png");

    private final List<JJKTab> tabs = new ArrayList<>();
    private JJKTab selectedTab;

    public JujutsuScreen() {
        super(Component.literal("Jujutsu Kaisen"));
        tabs.add(new AbilityTab(Minecraft.m_91087_(), this, JJKTabType.ABOVE, 0, 0));
    }

    private List<JJKTab> shownTabs() {
        return tabs.stream().filter(tab -> tab.getPage() == 0 && tab.isUnlocked()).toList();
    }

    /** A widget of the selected tab joins the screen's. */
    public <T extends AbstractWidget> T addTabWidget(T widget) {
        return m_142416_(widget);
    }

    private void selectTab(JJKTab tab) {
        selectedTab = tab;
        m_169413_();
        tab.addWidgets();
    }

    @Override
    protected void m_7856_() {
        if (selectedTab == null || !shownTabs().contains(selectedTab)) {
            selectedTab = shownTabs().isEmpty() ? null : shownTabs().get(0);
        }
        if (selectedTab != null) {
            selectedTab.addWidgets();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (f_96543_ - WINDOW_WIDTH) / 2;
        int top = (f_96544_ - WINDOW_HEIGHT) / 2;
        m_280273_(graphics);
        if (selectedTab != null) {
            selectedTab.drawContents(graphics, left + 9, top + 18);
        }
        graphics.m_280163_(WINDOW, left, top, 0.0F, 0.0F, WINDOW_WIDTH, WINDOW_HEIGHT, 256, 256);
        for (JJKTab tab : shownTabs()) {
            tab.drawTab(graphics, left, top, tab == selectedTab);
        }
        if (selectedTab != null) {
            graphics.drawString(f_96547_, selectedTab.getTitle(), left + 8, top + 6, 0x404040);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderTooltips(graphics, mouseX, mouseY, left, top);
    }

    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY, int left, int top) {
        if (selectedTab != null) {
            selectedTab.drawTooltips(graphics, mouseX, mouseY, left, top);
        }
        for (JJKTab tab : shownTabs()) {
            if (tab.isMouseOver(left, top, mouseX, mouseY)) {
                graphics.drawString(f_96547_, tab.getTitle(), mouseX + 12, mouseY - 12, 0xFFFFFF);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int left = (f_96543_ - WINDOW_WIDTH) / 2;
            int top = (f_96544_ - WINDOW_HEIGHT) / 2;
            for (JJKTab tab : shownTabs()) {
                if (tab.isMouseOver(left, top, mouseX, mouseY)) {
                    selectTab(tab);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button) || selectedTab != null && selectedTab.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || selectedTab == null) {
            return false;
        }
        selectedTab.scroll(dragX, dragY);
        return true;
    }

    /** A wheel notch scrolls the selected tab's content 16 pixels. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (selectedTab == null) {
            return false;
        }
        selectedTab.scroll(0.0D, delta * 16.0D);
        return true;
    }
}
