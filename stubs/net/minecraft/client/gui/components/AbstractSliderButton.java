// Stand-in for Minecraft's AbstractSliderButton: a widget holding a value from 0 to 1 that a click
// sets from where along the slider it lands; subclasses apply the value and name it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** value */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage */
    protected abstract void m_5695_();

    /** applyValue */
    protected abstract void m_5697_();

    /** The handle's 8-pixel width is kept clear of both ends. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        double value = Math.min(1.0D, Math.max(0.0D, (mouseX - (x + 4)) / (width - 8)));
        if (value != f_93577_) {
            f_93577_ = value;
            m_5697_();
        }
        m_5695_();
    }
}
