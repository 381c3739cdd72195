// Stand-in for Minecraft's Bootstrap: fills the game registries with the vanilla entries before any
// mod is loaded.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class Bootstrap {
    private static boolean done;

    /** Reading an entry of each class of vanilla entries registers all of that class's entries. */
    public static synchronized void bootStrap() {
        if (!done) {
            done = Blocks.f_50016_ != null && Items.f_42679_ != null && BlockEntityType.CHEST != null && EntityType.PLAYER != null;
        }
    }
}
