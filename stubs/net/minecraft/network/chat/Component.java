// Stand-in for Minecraft's Component: chat text, literal or translated, with a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    /** The text with its translations filled in and its parts appended. */
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** copy */
    default MutableComponent m_6881_() {
        return copy();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    /** translatable, with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return translatable(key, args);
    }
}
