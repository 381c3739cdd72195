// Stand-in for Forge's CapabilityProvider: gathers the providers attached by AttachCapabilitiesEvent
// and asks each in turn.
package net.minecraftforge.common.capabilities;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private Map<ResourceLocation, ICapabilityProvider> providers = Map.of();

    protected final void gatherCapabilities(Class<B> baseClass) {
        @SuppressWarnings("unchecked")
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        providers = event.getCapabilities();
    }

    /** The data of every attached provider that is saved with its owner, by key. */
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        providers.forEach((key, provider) -> {
            if (provider instanceof ICapabilitySerializable<?> serializable) {
                tag.put(key.toString(), ((ICapabilitySerializable<Tag>) serializable).serializeNBT());
            }
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        providers.forEach((key, provider) -> {
            if (provider instanceof ICapabilitySerializable<?> serializable && tag.contains(key.toString())) {
                ((ICapabilitySerializable<Tag>) serializable).deserializeNBT(tag.get(key.toString()));
            }
        });
    }

    /**
     * Only the sideless query exists here; Forge's version also takes a Direction side, and Forge
     * adds invalidateCaps to end the providers' LazyOptionals.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        for (ICapabilityProvider provider : providers.values()) {
            LazyOptional<T> found = provider.getCapability(cap);
            if (found.isPresent()) {
                return found;
            }
        }
        return LazyOptional.empty();
    }
}
