// Stand-in for Minecraft's WorldBorder: the square the world ends at, centred on 0, 0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Centre and size are fixed here, while Minecraft's border can be moved and resized; the bounds
 * test matches Minecraft's.
 */
public class WorldBorder {
    private final double size = 5.9999968E7D;

    public double getCenterX() {
        return 0.0D;
    }

    /** getCenterX */
    public double m_6347_() {
        return getCenterX();
    }

    public double getCenterZ() {
        return 0.0D;
    }

    /** getCenterZ */
    public double m_6345_() {
        return getCenterZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        return isWithinBounds(pos);
    }

    public double getMinX() {
        return -size / 2.0D;
    }

    /** getMinX */
    public double m_61955_() {
        return getMinX();
    }

    public double getMinZ() {
        return -size / 2.0D;
    }

    /** getMinZ */
    public double m_61956_() {
        return getMinZ();
    }

    public double getMaxX() {
        return size / 2.0D;
    }

    /** getMaxX */
    public double m_61957_() {
        return getMaxX();
    }

    public double getMaxZ() {
        return size / 2.0D;
    }

    /** getMaxZ */
    public double m_61958_() {
        return getMaxZ();
    }
}
