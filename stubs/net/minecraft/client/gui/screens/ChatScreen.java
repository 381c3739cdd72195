// Stand-in for Minecraft's ChatScreen: the open chat, where links in chat messages are clicked.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    /**
     * The initial text is ignored; Minecraft puts it in the chat box.
     */
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }
}
