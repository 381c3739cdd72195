// Stand-in for Minecraft's Gui: the in-game HUD's chat and action bar. What it shows is printed to
// standard output behind the local player's name; an action bar line only when it changes.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public Font getFont() {
        return Minecraft.m_91087_().f_91062_;
    }

    /** getFont */
    public Font m_93082_() {
        return getFont();
    }

    public ChatComponent getChat() {
        return chat;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        boolean changed = overlayMessage == null || !overlayMessage.getString().equals(message.getString());
        overlayMessage = message;
        if (changed) {
            print("[action bar] " + message.getString());
        }
    }

    public void print(String line) {
        Minecraft minecraft = Minecraft.m_91087_();
        String name = minecraft.f_91074_ == null ? "client" : minecraft.f_91074_.getScoreboardName();
        System.out.println("[" + name + "] " + ChatFormatting.stripFormatting(line));
    }
}
