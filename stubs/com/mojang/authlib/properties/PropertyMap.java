// Stand-in for authlib's PropertyMap: a game profile's properties, any number under each name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    /**
     * This returns a copy, whereas authlib's Guava-multimap PropertyMap returns a live view.
     */
    public Collection<Property> get(String name) {
        return List.copyOf(properties.getOrDefault(name, List.of()));
    }

    public boolean putAll(PropertyMap other) {
        boolean changed = false;
        for (Map.Entry<String, List<Property>> entry : other.properties.entrySet()) {
            for (Property property : entry.getValue()) {
                changed |= put(entry.getKey(), property);
            }
        }
        return changed;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
