// Stand-in for the Jujutsu Kaisen mod's JJKTab: one tab of the Jujutsu screen, with its icon and
// title above the window and a 234 by 113 canvas inside it: a tiled background and the tab's own
// drawing, offset by a scroll that a scrollable tab's content can be dragged by (kept within the
// content's bounds, 15 pixels of border to spare). While selected, the tab's widgets are on the
// screen.
package radon.jujutsu_kaisen.client.gui.screen.tab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;

public abstract class JJKTab {
    private static final ResourceLocation TABS = new ResourceLocation("jujutsu_kaisen", "textures/gui/tabs.png");
    private static final int BORDER = 15;

    protected final Minecraft minecraft;
    protected final JujutsuScreen screen;
    private final JJKTabType type;
    private final int index;
    private final int page;
    private final ItemStack icon;
    private final Component title;
    private final ResourceLocation background;
    private final boolean scrollable;
    protected double scrollX;
    protected double scrollY;
    protected int minX = Integer.MAX_VALUE;
    protected int minY = Integer.MAX_VALUE;
    protected int maxX = Integer.MIN_VALUE;
    protected int maxY = Integer.MIN_VALUE;
    private boolean centered;

    public JJKTab(Minecraft minecraft, JujutsuScreen screen, JJKTabType type, int index, int page, ItemStack icon,
                  Component title, ResourceLocation background, boolean scrollable) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.type = type;
        this.index = index;
        this.page = page;
        this.icon = icon;
        this.title = title;
        this.background = background;
        this.scrollable = scrollable;
    }

    public JujutsuScreen getScreen() {
        return screen;
    }

    public Component getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }

    /** Whether the screen shows the tab. */
    public boolean isUnlocked() {
        return true;
    }

    /** Adds the tab's widgets to the screen, as it is selected. */
    public void addWidgets() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return screen.addTabWidget(widget);
    }

    /** The icon's box, the window's corner at (offsetX, offsetY). */
    public boolean isMouseOver(int offsetX, int offsetY, double mouseX, double mouseY) {
        return type.isMouseOver(offsetX, offsetY, index, mouseX, mouseY);
    }

    /** The tab's icon above the window, raised when selected. */
    public void drawTab(GuiGraphics graphics, int offsetX, int offsetY, boolean selected) {
        graphics.m_280163_(TABS, offsetX + type.getX(index), offsetY + type.getY(index), 28.0F * type.ordinal(), selected ? 32.0F : 0.0F, 28, 32, 256, 256);
    }

    /** The canvas, its top-left corner at (x, y); the content is centred the first time. */
    public void drawContents(GuiGraphics graphics, int x, int y) {
        if (!centered) {
            scrollX = 117 - (maxX + minX) / 2D;
            scrollY = 56 - (maxY + minY) / 2D;
            centered = true;
        }
        graphics.m_280588_(x, y, x + 234, y + 113);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        int offsetX = Mth.m_14107_(scrollX);
        int offsetY = Mth.m_14107_(scrollY);
        for (int column = -1; column <= 15; column++) {
            for (int row = -1; row <= 8; row++) {
                graphics.m_280163_(background, offsetX % 16 + 16 * column, offsetY % 16 + 16 * row, 0.0F, 0.0F, 16, 16, 16, 16);
            }
        }
        drawCustom(graphics, offsetX, offsetY);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    /** The tab's own drawing on the canvas, offset by the scroll. */
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
    }

    /** Tooltips for what the pointer is over, the window's corner at (x, y). */
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Drags the content by (dragX, dragY), along each axis it does not fit in. */
    public void scroll(double dragX, double dragY) {
        if (!scrollable) {
            return;
        }
        if (maxX - minX > 234 - BORDER * 2) {
            scrollX = Mth.m_14008_(scrollX + dragX, -(maxX - 234 + BORDER), -minX + BORDER);
        }
        if (maxY - minY > 113 - BORDER * 2) {
            scrollY = Mth.m_14008_(scrollY + dragY, -(maxY - 113 + BORDER), -minY + BORDER);
        }
    }
}
