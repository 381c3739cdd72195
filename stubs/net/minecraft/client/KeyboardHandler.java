// Stand-in for Minecraft's KeyboardHandler: a key press (action 1) or a held key's repeat (2) goes to
// the open screen (after Forge's screen key event); with no screen open, a press clicks the key
// mappings. A release (0) is neither.
package net.minecraft.client;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (minecraft.f_91080_ == null) {
            if (action == 1) {
                KeyMapping.click(key);
            }
        } else if (action != 0 && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(minecraft.f_91080_, key, scanCode, modifiers))) {
            minecraft.f_91080_.m_7933_(key, scanCode, modifiers);
        }
    }
}
