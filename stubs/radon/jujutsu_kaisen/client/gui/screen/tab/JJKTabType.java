// Stand-in for the Jujutsu Kaisen mod's JJKTabType: where a tab's icon sits by the Jujutsu screen's
// window (in a row above it, MAX_TABS to a page) and the box a click on it must land in.
package radon.jujutsu_kaisen.client.gui.screen.tab;

public enum JJKTabType {
    ABOVE(28, 32);

    public static final int MAX_TABS = 8;

    private final int width;
    private final int height;

    JJKTabType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The icon's left edge, from the window's. */
    public int getX(int index) {
        return (width + 4) * index;
    }

    /** The icon's top edge, from the window's: it overlaps the window by four pixels. */
    public int getY(int index) {
        return -height + 4;
    }

    public boolean isMouseOver(int offsetX, int offsetY, int index, double mouseX, double mouseY) {
        int x = offsetX + getX(index);
        int y = offsetY + getY(index);
        return mouseX > x && mouseX < x + width && mouseY > y && mouseY < y + height;
    }
}
