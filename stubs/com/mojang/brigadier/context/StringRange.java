// Stand-in for Brigadier's StringRange: a start (inclusive) and end (exclusive) in the command line.
package com.mojang.brigadier.context;

/**
 * Compared by identity, unlike Brigadier.
 */
public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
