// Stand-in for Forge's GenericEvent: an event whose listeners name the type it is for, as in
// AttachCapabilitiesEvent<Entity>.
package net.minecraftforge.eventbus.api;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Class<T> getGenericType() {
        return type;
    }
}
