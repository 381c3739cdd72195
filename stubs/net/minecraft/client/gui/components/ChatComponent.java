// Stand-in for Minecraft's ChatComponent: the client's chat history. Each message is also printed to
// standard output behind the local player's name.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        Minecraft.m_91087_().gui.print(message.getString());
    }

    /** The messages shown so far, oldest first. */
    public List<Component> getMessages() {
        return messages;
    }

    /**
     * The flag is ignored; Minecraft also clears the sent-message history when it is true.
     */
    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
    }
}
