// Stand-in for Forge's ForgeGui: the HUD, drawing the overlays mods register in their order.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui extends Gui {
    private final List<IGuiOverlay> overlays = new ArrayList<>();

    public Minecraft getMinecraft() {
        return Minecraft.m_91087_();
    }

    public void addOverlay(IGuiOverlay overlay) {
        overlays.add(overlay);
    }

    /** One frame of the HUD. */
    public void render(GuiGraphics guiGraphics, float partialTick) {
        // Fixed size here; Forge passes the window's scaled size.
        overlays.forEach(overlay -> overlay.render(this, guiGraphics, partialTick, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT));
    }
}
