// Stand-in for Minecraft's Font: text measured at six pixels a character (nothing is drawn).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;

    public int width(String text) {
        // Formatting codes count here too; Minecraft's width skips them.
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** width */
    public int m_92852_(Component text) {
        return width(text);
    }

    /** width */
    public int m_92895_(String text) {
        return width(text);
    }

    /** The text broken at spaces into lines no wider than maxWidth (a longer word keeps a line of its own). */
    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && width(joined) > maxWidth) {
                lines.add(line);
                joined = word;
            }
            line = joined;
        }
        lines.add(line);
        return lines;
    }
}
