// Stand-in for Simple Voice Chat's ForgeVoicechatPlugin: marks a mod's class as a voice chat plugin, which
// the voice chat mod finds among the mod's classes, constructs and initializes.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
