// Stand-in for Minecraft's GameRules: rules registered by name with a category and a default, and
// one set of their values per server.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.create()));
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    public static Map<Key<?>, Type<?>> getRuleTypes() {
        return GAME_RULE_TYPES;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return getBoolean(key);
    }

    public enum Category {
        PLAYER
    }

    public record Key<T extends Value<T>>(String getId, Category getCategory) {
        @Override
        public String toString() {
            return getId;
        }
    }

    public record Type<T extends Value<T>>(Supplier<T> constructor) {
        T create() {
            return constructor.get();
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            // The server argument is ignored: Minecraft's set also runs the rule's change
            // callback, which this stub never does.
            this.value = value;
        }
    }
}
