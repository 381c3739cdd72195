// Stand-in for Minecraft's MobEffects: the status effects the mod applies.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect MOVEMENT_SLOWDOWN = new MobEffect("slowness");
    public static final MobEffect DIG_SLOWDOWN = new MobEffect("mining_fatigue");
    /** WITHER */
    public static final MobEffect f_19615_ = new MobEffect("wither");
}
