// Stand-in for Minecraft's Screen: a titled screen that builds its widgets in init, draws them, and
// passes clicks and scrolls on to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Opens the screen at a size: its widgets are built anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        widgets.clear();
        m_7856_();
        // Forge also posts ScreenEvent.Init.Pre before m_7856_ runs; this stub posts only Post.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    public Minecraft getMinecraft() {
        return f_96541_;
    }

    /** init: subclasses add their widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        widgets.clear();
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    /** render: draws the widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /** Clicking a piece of chat: a run-command link sends its command to the server. */
    public boolean handleComponentClicked(Style style) {
        ClickEvent click = style == null ? null : style.getClickEvent();
        // Only run-command links act here; Minecraft also handles other actions, such as opening a
        // URL.
        if (click == null || click.getAction() != ClickEvent.Action.RUN_COMMAND) {
            return false;
        }
        // A value without a leading slash is still sent in this stub; Minecraft refuses to run it.
        String command = click.getValue().startsWith("/") ? click.getValue().substring(1) : click.getValue();
        f_96541_.f_91074_.connection.sendCommand(command);
        return true;
    }

    /** mouseDragged: the pointer moved by (dragX, dragY) with a button held. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed: Escape closes the screen where it may. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }
}
