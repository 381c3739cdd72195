// Stand-in for Mojang's InputConstants: the keyboard keys, by their GLFW codes.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_B = GLFW.GLFW_KEY_B;
    public static final int KEY_J = GLFW.GLFW_KEY_J;
    public static final int KEY_N = GLFW.GLFW_KEY_N;
    public static final int KEY_V = GLFW.GLFW_KEY_V;
}
