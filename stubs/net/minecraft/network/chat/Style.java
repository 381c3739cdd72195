// Stand-in for Minecraft's Style: the colour, formats and click action of a piece of chat.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting getColor, Set<ChatFormatting> formats, ClickEvent getClickEvent) {
    public static final Style EMPTY = new Style(null, Set.of(), null);

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return EMPTY;
        }
        if (format.isColor()) {
            return new Style(format, formats, getClickEvent);
        }
        Set<ChatFormatting> added = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        added.add(format);
        return new Style(getColor, Set.copyOf(added), getClickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(getColor, formats, clickEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return withClickEvent(clickEvent);
    }
}
