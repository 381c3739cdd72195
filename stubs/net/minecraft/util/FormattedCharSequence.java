// Stand-in for Minecraft's FormattedCharSequence: one line of text laid out for drawing; here it
// keeps the line's plain characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
