// Stand-in for Minecraft's BlockPos: the position of a block.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block holding a point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing */
    public static BlockPos m_274561_(double x, double y, double z) {
        return containing(x, y, z);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return offset(dx, dy, dz);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    /** above */
    public BlockPos m_6630_(int distance) {
        return above(distance);
    }

    public BlockPos above() {
        return above(1);
    }

    /** above */
    public BlockPos m_7494_() {
        return above();
    }

    public BlockPos below() {
        return above(-1);
    }

    /** below */
    public BlockPos m_7495_() {
        return below();
    }

    public BlockPos immutable() {
        return this;
    }

    /** immutable */
    public BlockPos m_7949_() {
        return immutable();
    }
}
