// Stand-in for Minecraft's MouseHandler: the pointer, in GUI coordinates; a click or scroll goes to
// the open screen after Forge's screen event, which may cancel it, and a move with a button held
// drags on the open screen.
package net.minecraft.client;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(long window, double x, double y) {
        double dragX = x - xpos;
        double dragY = y - ypos;
        xpos = x;
        ypos = y;
        if (activeButton != -1 && minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_7979_(x, y, activeButton, dragX, dragY);
        }
    }

    /** A button pressed (action 1) at the pointer, or released (action 0). */
    public void onPress(long window, int button, int action, int modifiers) {
        // A release reaches no screen in this stub; Minecraft passes it to the screen's
        // mouseReleased.
        activeButton = action == 1 ? button : -1;
        if (action == 1 && minecraft.f_91080_ != null
                && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(minecraft.f_91080_, xpos, ypos, button))) {
            minecraft.f_91080_.m_6375_(xpos, ypos, button);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(minecraft.f_91080_, xpos, ypos, yOffset))) {
            minecraft.f_91080_.m_6050_(xpos, ypos, yOffset);
        }
    }
}
