// Stand-in for Forge's RegisterKeyMappingsEvent: fired on the mod bus at client start for mods to add
// key bindings. A KeyMapping already counts its key's presses from when it is made, so registering only
// lists it in the controls, which the stand-in has none of.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {
    }
}
