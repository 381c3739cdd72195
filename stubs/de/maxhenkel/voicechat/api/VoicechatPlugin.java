// Stand-in for Simple Voice Chat's VoicechatPlugin: a plugin's id, its start with the API and the events
// it listens to.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
