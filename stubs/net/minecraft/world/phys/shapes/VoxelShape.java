// Stand-in for Minecraft's VoxelShape: a block's collision shape, either empty or the full block.
package net.minecraft.world.phys.shapes;

public record VoxelShape(boolean isEmpty) {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    /** isEmpty */
    public boolean m_83281_() {
        return isEmpty;
    }
}
