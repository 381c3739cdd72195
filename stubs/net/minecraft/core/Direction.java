// Stand-in for Minecraft's Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    /** getOpposite */
    public Direction m_122424_() {
        return getOpposite();
    }

    /** The horizontal direction an entity with this yaw faces. */
    public static Direction fromYRot(double yRot) {
        Direction[] horizontal = {SOUTH, WEST, NORTH, EAST};
        return horizontal[Math.floorMod((int) Math.floor(yRot / 90.0D + 0.5D), 4)];
    }
}
