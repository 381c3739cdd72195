// Stand-in for Minecraft's Vec3: a point in a level.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
