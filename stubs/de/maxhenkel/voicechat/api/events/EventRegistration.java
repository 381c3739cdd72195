// Stand-in for Simple Voice Chat's EventRegistration: a plugin registers a listener for a type of event.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> listener);
}
