/*
 * Reads and writes sorcerer capability data by looking up methods by name through reflection, so
 * callers keep working whether or not the capability class exposes a given accessor. A null
 * capability, a missing method, a wrong return type or an exception thrown by the target are all
 * handled alike: getters return a default (false, 0 or null) and setters do nothing. The numeric,
 * int and boolean setters try a primitive parameter first and then a float or boxed one. The
 * consumed-fragment count is also mirrored into the serialized tag so it can be read back without
 * a dedicated getter.
 */
package radon.sorcery_age_incarnation.util;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;

public final class CapabilityCompat {
    /**
     * This threshold is used only by the fallback path of canUnlockIncarnation. The comparison is
     * >=, so exactly 20000 qualifies.
     */
    public static final double INCARNATION_REQUIRED_EXP = 20_000.0d;

    private CapabilityCompat() {
    }

    public static boolean canUnlockIncarnation(ISorcererData cap) {
        if (cap == null) {
            return false;
        }

        try {
            // If the capability implements its own rule, that result is used as is. A non-Boolean
            // return yields false without falling back.
            Method method = cap.getClass().getMethod("canUnlockIncarnation");
            Object result = method.invoke(cap);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            // This path is reached when the method is missing or throws, and the unlock is
            // recomputed from experience and both kill flags. For example, 25000 experience with
            // the Gojo flag but not the Sukuna flag gives false.
            double exp = 0.0d;
            boolean hasGojo = false;
            boolean hasSukuna = false;
            try {
                Method expMethod = cap.getClass().getMethod("getExperience");
                Method gojoMethod = cap.getClass().getMethod("hasGojoKillAdvancement");
                Method sukunaMethod = cap.getClass().getMethod("hasSukunaKillAdvancement");
                Object expValue = expMethod.invoke(cap);
                Object gojoValue = gojoMethod.invoke(cap);
                Object sukunaValue = sukunaMethod.invoke(cap);
                exp = expValue instanceof Number n ? n.doubleValue() : 0.0d;
                hasGojo = gojoValue instanceof Boolean b && b;
                hasSukuna = sukunaValue instanceof Boolean b && b;
            } catch (Throwable ignoredAgain) {
                // All three methods must exist and succeed. If any one fails, the answer is false.
                return false;
            }
            return exp >= INCARNATION_REQUIRED_EXP && hasGojo && hasSukuna;
        }
    }

    public static double getExperience(ISorcererData cap) {
        if (cap == null) {
            return 0.0d;
        }
        try {
            Method method = cap.getClass().getMethod("getExperience");
            Object result = method.invoke(cap);
            return result instanceof Number n ? n.doubleValue() : 0.0d;
        } catch (Throwable ignored) {
            return 0.0d;
        }
    }

    public static boolean hasGojoKillAdvancement(ISorcererData cap) {
        if (cap == null) {
            return false;
        }
        try {
            Method method = cap.getClass().getMethod("hasGojoKillAdvancement");
            Object result = method.invoke(cap);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean hasSukunaKillAdvancement(ISorcererData cap) {
        if (cap == null) {
            return false;
        }
        try {
            Method method = cap.getClass().getMethod("hasSukunaKillAdvancement");
            Object result = method.invoke(cap);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isIncarnatedSoul(ISorcererData cap) {
        if (cap == null) {
            return false;
        }
        try {
            Method method = cap.getClass().getMethod("isIncarnatedSoul");
            Object result = method.invoke(cap);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null result covers a null capability, a missing method and a stored value that is not a
     * UUID, and callers cannot tell these cases apart.
     */
    public static UUID getVesselHostUUID(ISorcererData cap) {
        if (cap == null) {
            return null;
        }
        try {
            Method method = cap.getClass().getMethod("getVesselHostUUID");
            Object result = method.invoke(cap);
            return result instanceof UUID uuid ? uuid : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isEnchainPactAccepted(ISorcererData cap) {
        if (cap == null) {
            return false;
        }
        try {
            Method method = cap.getClass().getMethod("isEnchainPactAccepted");
            Object result = method.invoke(cap);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static double getMaxEnergy(ISorcererData cap) {
        if (cap == null) {
            return 0.0d;
        }
        try {
            Method method = cap.getClass().getMethod("getMaxEnergy");
            Object result = method.invoke(cap);
            return result instanceof Number n ? n.doubleValue() : 0.0d;
        } catch (Throwable ignored) {
            return 0.0d;
        }
    }

    public static double getEnergy(ISorcererData cap) {
        if (cap == null) {
            return 0.0d;
        }
        try {
            Method method = cap.getClass().getMethod("getEnergy");
            Object result = method.invoke(cap);
            return result instanceof Number n ? n.doubleValue() : 0.0d;
        } catch (Throwable ignored) {
            return 0.0d;
        }
    }

    /**
     * These public setters forward to the reflective helpers. Failure is silent, so a caller
     * cannot tell whether a value was stored.
     */
    public static void setExperience(ISorcererData cap, double value) {
        invokeNumericSetter(cap, "setExperience", value);
    }

    public static void setMaxEnergy(ISorcererData cap, double value) {
        invokeNumericSetter(cap, "setMaxEnergy", value);
    }

    public static void setEnergy(ISorcererData cap, double value) {
        invokeNumericSetter(cap, "setEnergy", value);
    }

    public static void setTechnique(ISorcererData cap, CursedTechnique technique) {
        if (cap == null) {
            return;
        }
        try {
            // First a setter declared with CursedTechnique is tried, then one declared with a
            // plain Enum parameter. An exception thrown by the first setter also triggers the
            // second attempt.
            Method method = cap.getClass().getMethod("setTechnique", CursedTechnique.class);
            method.invoke(cap, technique);
        } catch (Throwable ignored) {
            try {
                Method method = cap.getClass().getMethod("setTechnique", Enum.class);
                method.invoke(cap, technique);
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    public static void setIncarnatedSoul(ISorcererData cap, boolean value) {
        invokeBooleanSetter(cap, "setIncarnatedSoul", value);
    }

    public static void setVesselHostUUID(ISorcererData cap, UUID uuid) {
        invokeObjectSetter(cap, "setVesselHostUUID", UUID.class, uuid);
    }

    public static void setFragmentCount(ISorcererData cap, int value) {
        invokeIntSetter(cap, "setFragmentCount", value);
    }

    public static void setIncarnationBaseMaxEnergy(ISorcererData cap, double value) {
        invokeNumericSetter(cap, "setIncarnationBaseMaxEnergy", value);
    }

    public static void setIncarnationBaseExperience(ISorcererData cap, double value) {
        invokeNumericSetter(cap, "setIncarnationBaseExperience", value);
    }

    public static void setIncarnationConsumedFragments(ISorcererData cap, int value) {
        if (cap == null) {
            return;
        }

        // A negative count is stored as 0, both through the setter and in the tag.
        int safeValue = Math.max(0, value);

        invokeIntSetter(cap, "setIncarnationConsumedFragments", safeValue);

        // Also write the value straight into the serialized capability data.
        try {
            // Serializing after the setter means the tag already reflects the setter's result.
            // Adding the key before deserializeNBT puts it in the tag even when no setter exists,
            // and getIncarnationConsumedFragments reads that key as its last resort.
            CompoundTag nbt = cap.serializeNBT();
            nbt.m_128405_("incarnation_consumed_fragments", safeValue);
            cap.deserializeNBT(nbt);
        } catch (Throwable ignored) {
        }
    }

    public static int getFragmentCount(ISorcererData cap) {
        // A missing getter gives 0, and a negative count is raised to 0.
        return Math.max(0, invokeIntGetter(cap, "getFragmentCount", 0));
    }

    public static int getIncarnationConsumedFragments(ISorcererData cap) {
        // Integer.MIN_VALUE marks "no value", so a getter that really returns it is treated like a
        // missing one and the next source is tried.
        int consumed = invokeIntGetter(cap, "getIncarnationConsumedFragments", Integer.MIN_VALUE);
        if (consumed != Integer.MIN_VALUE) {
            return Math.max(0, consumed);
        }

        // The second source is an alternative getter name. After that comes the serialized tag,
        // under the key written by setIncarnationConsumedFragments.
        consumed = invokeIntGetter(cap, "getConsumedFragments", Integer.MIN_VALUE);
        if (consumed != Integer.MIN_VALUE) {
            return Math.max(0, consumed);
        }

        try {
            if (cap == null) {
                return 0;
            }
            CompoundTag nbt = cap.serializeNBT();
            // An absent key means no count was ever written to the tag, so the result is 0.
            if (!nbt.m_128441_("incarnation_consumed_fragments")) {
                return 0;
            }
            return Math.max(0, nbt.m_128451_("incarnation_consumed_fragments"));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static void setCoreEnchainPactAccepted(ISorcererData cap, boolean value) {
        invokeBooleanSetter(cap, "setEnchainPactAccepted", value);
    }

    public static float getAbilityEfficiency(ISorcererData cap, Ability ability) {
        if (cap == null || ability == null) {
            return 0.0f;
        }

        // The search order is getCeEfficiency, then getEfficiency, then any public one-argument
        // method whose name contains "efficiency" in any letter case and accepts this ability. The
        // first Number result is returned as a float, and if none is found the result is 0.
        Object value = invokeEfficiencyMethod(cap, "getCeEfficiency", ability);
        if (value instanceof Number n) {
            return n.floatValue();
        }

        value = invokeEfficiencyMethod(cap, "getEfficiency", ability);
        if (value instanceof Number n) {
            return n.floatValue();
        }

        // getMethods() gives public methods in no guaranteed order, so when several candidates
        // match, which one answers is not fixed. Methods that return a non-number or throw are
        // skipped.
        for (Method method : cap.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            if (!method.getName().toLowerCase().contains("efficiency")) {
                continue;
            }

            Class<?> parameterType = method.getParameterTypes()[0];
            // The parameter must accept the ability's runtime class, so a method taking Ability or
            // a matching subclass qualifies.
            if (!parameterType.isAssignableFrom(ability.getClass())) {
                continue;
            }

            try {
                Object result = method.invoke(cap, ability);
                if (result instanceof Number n) {
                    return n.floatValue();
                }
            } catch (Throwable ignored) {
            }
        }

        return 0.0f;
    }

    private static Object invokeEfficiencyMethod(ISorcererData cap, String methodName, Ability ability) {
        try {
            // getMethod needs an exact parameter type, so the ability's runtime class is tried
            // first and the declared Ability type second.
            Method method = cap.getClass().getMethod(methodName, ability.getClass());
            return method.invoke(cap, ability);
        } catch (Throwable ignored) {
            try {
                Method method = cap.getClass().getMethod(methodName, Ability.class);
                return method.invoke(cap, ability);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    private static void invokeNumericSetter(ISorcererData cap, String method, double value) {
        if (cap == null) {
            return;
        }
        try {
            // A double setter is preferred. If it is absent or throws, a float setter is tried
            // with the value narrowed, so 0.1 becomes 0.1f.
            Method m = cap.getClass().getMethod(method, double.class);
            m.invoke(cap, value);
            return;
        } catch (Throwable ignored) {
        }

        try {
            Method m = cap.getClass().getMethod(method, float.class);
            m.invoke(cap, (float) value);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeIntSetter(ISorcererData cap, String method, int value) {
        if (cap == null) {
            return;
        }
        try {
            // An int parameter is tried first, then Integer. invoke boxes the argument either way,
            // so only the declared parameter type differs between the two lookups.
            Method m = cap.getClass().getMethod(method, int.class);
            m.invoke(cap, value);
            return;
        } catch (Throwable ignored) {
        }

        try {
            Method m = cap.getClass().getMethod(method, Integer.class);
            m.invoke(cap, value);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeBooleanSetter(ISorcererData cap, String method, boolean value) {
        if (cap == null) {
            return;
        }
        try {
            // As with the int setter, the primitive boolean signature is tried before the boxed
            // Boolean one.
            Method m = cap.getClass().getMethod(method, boolean.class);
            m.invoke(cap, value);
            return;
        } catch (Throwable ignored) {
        }

        try {
            Method m = cap.getClass().getMethod(method, Boolean.class);
            m.invoke(cap, value);
        } catch (Throwable ignored) {
        }
    }

    private static int invokeIntGetter(ISorcererData cap, String method, int fallback) {
        if (cap == null) {
            return fallback;
        }
        try {
            Method m = cap.getClass().getMethod(method);
            Object value = m.invoke(cap);
            // A non-numeric result returns the fallback. A Number is narrowed with intValue, so a
            // long or double is truncated.
            return value instanceof Number n ? n.intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static <T> void invokeObjectSetter(ISorcererData cap, String method, Class<T> parameterType, T value) {
        if (cap == null) {
            return;
        }
        try {
            // Only an exact parameterType match is tried, and there is no second lookup.
            Method m = cap.getClass().getMethod(method, parameterType);
            m.invoke(cap, value);
        } catch (Throwable ignored) {
        }
    }
}
