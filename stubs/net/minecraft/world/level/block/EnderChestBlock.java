// Stand-in for Minecraft's EnderChestBlock: opens the using player's own ender chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Opens the player's ender chest on any side, without Minecraft's block entity or blocked-lid
 * checks.
 */
public class EnderChestBlock extends Block {
    public EnderChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        player.openMenu(new ChestMenu(player.getEnderChestInventory(), player.getInventory()));
        return InteractionResult.CONSUME;
    }
}
