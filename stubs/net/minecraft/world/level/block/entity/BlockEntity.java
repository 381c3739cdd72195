// Stand-in for Minecraft's BlockEntity: extra data at a block position in a level, of a registered type.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return getBlockPos();
    }

    /** Marks the block entity as changed so that it is saved. */
    public void setChanged() {
    }

    /** setChanged */
    public void m_6596_() {
        // A no-op here; Minecraft marks the chunk unsaved.
        setChanged();
    }
}
