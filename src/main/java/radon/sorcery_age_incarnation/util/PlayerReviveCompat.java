/*
 * Checks whether the PlayerRevive mod reports a player as bleeding out, using reflection and no
 * compile-time dependency. The static initializer looks up the mod's bleeding capability and its
 * isBleeding method once. isPlayerDowned then reads that capability from a player and invokes the
 * method. If any lookup fails, the feature stays off and callers get false.
 */
package radon.sorcery_age_incarnation.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;

public final class PlayerReviveCompat {
    private static final String MOD_ID = "playerrevive";
    /**
     * Computed once when the class loads, from the mod list as it stands at that moment.
     */
    private static final boolean MOD_LOADED = ModList.get().isLoaded(MOD_ID);
    private static final Capability<?> BLEEDING_CAPABILITY;
    private static final Method IS_BLEEDING_METHOD;

    static {
        Capability<?> capability = null;
        Method isBleedingMethod = null;

        if (MOD_LOADED) {
            // Any Throwable, such as a missing class, field or method, sets both handles back to
            // null so isLoaded reports false.
            try {
                Class<?> playerReviveClass = Class.forName("team.creative.playerrevive.PlayerRevive");
                Field bleedingField = playerReviveClass.getField("BLEEDING");
                Object fieldValue = bleedingField.get(null);
                // If the field value is not a Capability, capability stays null while the method
                // lookup still runs, which also turns the feature off.
                if (fieldValue instanceof Capability<?> cap) {
                    capability = cap;
                }

                Class<?> bleedingClass = Class.forName("team.creative.playerrevive.api.IBleeding");
                isBleedingMethod = bleedingClass.getMethod("isBleeding");
            } catch (Throwable ignored) {
                capability = null;
                isBleedingMethod = null;
            }
        }

        BLEEDING_CAPABILITY = capability;
        IS_BLEEDING_METHOD = isBleedingMethod;
    }

    private PlayerReviveCompat() {
    }

    /**
     * True only when the mod is present and both reflected handles were found.
     */
    public static boolean isLoaded() {
        return MOD_LOADED && BLEEDING_CAPABILITY != null && IS_BLEEDING_METHOD != null;
    }

    public static boolean isPlayerDowned(ServerPlayer player) {
        if (player == null || !isLoaded()) {
            return false;
        }

        try {
            // A player without the capability attached gives null and counts as not downed.
            Object bleeding = player.getCapability(BLEEDING_CAPABILITY).resolve().orElse(null);
            if (bleeding == null) {
                return false;
            }
            Object result = IS_BLEEDING_METHOD.invoke(bleeding);
            // Only a Boolean true counts; any other return value, or a thrown exception, gives
            // false.
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
