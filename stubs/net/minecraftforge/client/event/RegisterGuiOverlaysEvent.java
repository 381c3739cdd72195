// Stand-in for Forge's RegisterGuiOverlaysEvent: fired on the mod bus at client start for mods to add HUD layers.
package net.minecraftforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ((ForgeGui) Minecraft.m_91087_().gui).addOverlay(overlay);
    }
}
