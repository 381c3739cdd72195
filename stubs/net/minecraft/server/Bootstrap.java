// Stand-in for Minecraft's Bootstrap: fills the game registries with the vanilla entries before any
// mod is loaded.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class Bootstrap {
    private static boolean done;

    public static synchronized void bootStrap() {
        if (!done) {
            done = true;
            Object[] vanilla = {Blocks.f_50016_, Items.f_42679_, BlockEntityType.CHEST, EntityType.PLAYER};
        }
    }
}
