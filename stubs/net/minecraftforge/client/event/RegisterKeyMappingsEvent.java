// Stand-in for Forge's RegisterKeyMappingsEvent: fired on the mod bus at client start for mods to add key bindings.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping mapping) {
        registered.add(mapping);
    }

    public List<KeyMapping> getRegistered() {
        return registered;
    }
}
