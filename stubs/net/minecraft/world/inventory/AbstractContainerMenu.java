// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server side.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** broadcastChanges: the stand-in's slots are shared with the client, so there is nothing to send. */
    public void m_38946_() {
    }
}
