// Stand-in for Brigadier's Suggestion: a text to put in place of a range of the command line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion other && range.getStart() == other.range.getStart()
                && range.getEnd() == other.range.getEnd() && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range.getStart(), range.getEnd(), text);
    }
}
