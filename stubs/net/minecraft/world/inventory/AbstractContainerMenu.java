// Stand-in for Minecraft's AbstractContainerMenu: the slots of an open container screen.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

public class AbstractContainerMenu {
    /** slots */
    public final List<Slot> f_38839_ = new ArrayList<>();

    protected Slot addSlot(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** broadcastChanges: the stand-in's slots are shared with the client, so there is nothing to send. */
    public void m_38946_() {
    }

    /** The player closed the menu. */
    public void removed(Player player) {
    }
}
