// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, and what the player does with
// it: using the item in a hand, using a block or placing one against it, and breaking blocks, each
// through Forge's events, which may cancel it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    void setGameModeForPlayer(GameType gameMode) {
        this.gameModeForPlayer = gameMode;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** Right-clicking a block: the block's own use, else placing a held block item against the clicked face. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos());
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        BlockState clicked = level.getBlockState(hit.getBlockPos());
        InteractionResult used = clicked.getBlock().use(clicked, level, hit.getBlockPos(), player, hand, hit);
        if (used.consumesAction() || gameModeForPlayer == GameType.SPECTATOR || !(stack.getItem() instanceof BlockItem blockItem)) {
            return used;
        }
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        BlockState previous = level.getBlockState(pos);
        BlockState placed = blockItem.getBlock().m_5573_(new BlockPlaceContext(player));
        // The block always goes into the neighbouring space and overwrites whatever is there in
        // this stub. Minecraft places into the clicked block itself when that block can be
        // replaced, and refuses a space that cannot take the block.
        level.setBlock(pos, placed, 11);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, player))) {
            level.setBlock(pos, previous, 11);
            return InteractionResult.FAIL;
        }
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    /** Breaking a block, unless Forge's break event is canceled; block drops are not simulated. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        // Adventure mode never breaks anything in this stub, unlike Minecraft, where a held tool
        // whose CanDestroy list names the block may break it.
        if (gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE || state.isAir()) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, state, player))) {
            return false;
        }
        return player.level().removeBlock(pos, false);
    }
}
