// Stand-in for Minecraft's StructureTemplate: the blocks of a structure .nbt file (size, palette
// and block list), placed into a level turned by the settings' rotation about the placing position.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads size, a single palette and block positions, dropping entities, block entity data and
 * multiple palettes; an unknown palette block throws, where Minecraft reads air. Placing turns
 * positions but not block states, so facing stays, ignores the pivot, random and processors, has
 * no mirror, and sets blocks one by one. With clockwise 90, a relative (1, 0, 2) lands at pos
 * offset by (-2, 0, 1).
 */
public class StructureTemplate {
    private record BlockInfo(BlockPos pos, BlockState state) {
    }

    private final List<BlockInfo> blocks = new ArrayList<>();
    private BlockPos size = BlockPos.f_121853_;

    public void load(CompoundTag tag) {
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new BlockPos(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(readState(paletteTag.getCompound(i)));
        }
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new BlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(block.getInt("state"))));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(CompoundTag tag) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.getString("Name")));
        if (block == null) {
            throw new IllegalArgumentException("Unknown block in structure palette: " + tag.getString("Name"));
        }
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : block.getStateDefinition().getProperties()) {
            if (properties.contains(property.getName())) {
                for (Comparable value : property.getPossibleValues()) {
                    if (value.toString().equalsIgnoreCase(properties.getString(property.getName()))) {
                        state = state.m_61124_((Property) property, value);
                    }
                }
            }
        }
        return state;
    }

    private static BlockPos transform(BlockPos relative, StructurePlaceSettings settings, BlockPos pos) {
        int x = relative.getX();
        int z = relative.getZ();
        return switch (settings.getRotation()) {
            case NONE -> pos.offset(x, relative.getY(), z);
            case CLOCKWISE_90 -> pos.offset(-z, relative.getY(), x);
            case CLOCKWISE_180 -> pos.offset(-x, relative.getY(), -z);
            case COUNTERCLOCKWISE_90 -> pos.offset(z, relative.getY(), -x);
        };
    }

    /** getBoundingBox: the box the template fills when placed at pos with these settings. */
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = transform(BlockPos.f_121853_, settings, pos);
        BlockPos b = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), settings, pos);
        return new BoundingBox(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /** placeInWorld */
    public boolean m_230328_(Level level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        for (BlockInfo block : blocks) {
            level.setBlock(transform(block.pos(), settings, pos), block.state(), flags);
        }
        return !blocks.isEmpty();
    }
}
