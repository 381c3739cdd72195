// Stand-in for Minecraft's Registry: ids to values and back, kept in insertion order.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        ids.put(value, id);
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    /** The holder of the value registered under the key, if any. */
    public Optional<Holder<T>> getHolder(ResourceKey<T> key) {
        // Holders here get an empty tag set, so Holder.is is false for every tag; Minecraft's
        // registry holders carry their bound tags.
        return Optional.ofNullable(byId.get(key.location())).map(value -> new Holder<>(value, Set.of()));
    }

    /** getHolder */
    public Optional<Holder<T>> m_203636_(ResourceKey<T> key) {
        return getHolder(key);
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public java.util.Collection<T> values() {
        return byId.values();
    }
}
