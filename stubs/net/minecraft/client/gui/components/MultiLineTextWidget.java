// Stand-in for Minecraft's MultiLineTextWidget: a label (it takes no clicks) whose message is broken
// into lines no wider than its maximum width, each line drawn (and so kept by GuiGraphics) in turn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        super(x, y, font.width(message), font.f_92710_, message);
        this.font = font;
        this.f_93623_ = false;
    }

    /** setMaxWidth */
    public MultiLineTextWidget m_269098_(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /** setCentered */
    public MultiLineTextWidget m_269484_(boolean centered) {
        this.centered = centered;
        return this;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        int lineY = y;
        for (String line : font.split(getMessage().getString(), maxWidth)) {
            int lineX = centered ? x + (Math.min(maxWidth, font.width(getMessage())) - font.width(line)) / 2 : x;
            graphics.drawString(font, line, lineX, lineY, 0xFFFFFF);
            lineY += font.f_92710_;
        }
    }
}
