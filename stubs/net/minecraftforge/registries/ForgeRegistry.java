// Stand-in for Forge's ForgeRegistry: wraps the vanilla registry of the same key.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> vanilla;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        this.vanilla = new Registry<>(key);
    }

    public Registry<V> vanilla() {
        return vanilla;
    }

    /**
     * This method is package-private and IForgeRegistry lacks it here, so entries arrive only
     * through RegisterEvent; Forge's IForgeRegistry declares a public register.
     */
    void register(ResourceLocation id, V value) {
        vanilla.register(id, value);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return vanilla.containsKey(id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return vanilla.get(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla.getKey(value);
    }

    @Override
    public Collection<V> getValues() {
        return vanilla.values();
    }
}
