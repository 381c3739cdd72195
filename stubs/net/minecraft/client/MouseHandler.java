// Stand-in for Minecraft's MouseHandler: the pointer, in GUI coordinates; a click or scroll goes to
// the open screen after Forge's screen event, which may cancel it.
package net.minecraft.client;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** A button pressed (action 1) at the pointer. */
    public void onPress(long window, int button, int action, int modifiers) {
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
