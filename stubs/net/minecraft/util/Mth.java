// Stand-in for Minecraft's Mth: math helpers.
package net.minecraft.util;

public class Mth {
    /** floor */
    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    /** clamp */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp */
    public static float m_14036_(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
