// Stand-in for Minecraft's ChestMenu: a chest's slots followed by the player's main inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container, Inventory playerInventory) {
        this.container = container;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            addSlot(new Slot(container, slot));
        }
        // Hotbar slots come first here, while Minecraft's ChestMenu adds the three main rows
        // before the hotbar.
        for (int slot = 0; slot < playerInventory.f_35974_.size(); slot++) {
            addSlot(new Slot(playerInventory, slot));
        }
    }

    public Container getContainer() {
        return container;
    }

    /** getContainer */
    public Container m_39261_() {
        return getContainer();
    }
}
