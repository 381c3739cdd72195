/*
 * Defines a placeable block whose state holds a single FACING property, starting at NORTH, and
 * whose look comes from an animated block entity rather than a block model. Placement builds the
 * state from the default state with FACING taken from the placement context, and each placed block
 * gets its own MummyBlockEntity.
 */
package radon.sorcery_age_incarnation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

import radon.sorcery_age_incarnation.block.entity.MummyBlockEntity;

/**
 * Placeable mummy block. Rendering is done by its animated block entity.
 */
public class MummyBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public MummyBlock(Properties properties) {
        super(properties);
        // The default state carries FACING NORTH; placement starts from this same state and
        // replaces only FACING.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be part of the state definition, since both the constructor and placement
        // set it on states of this block.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED leaves the drawing to the block entity's renderer instead of a
        // static model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentBlockState, Direction side) {
        return false;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MummyBlockEntity(pos, state);
    }
}
