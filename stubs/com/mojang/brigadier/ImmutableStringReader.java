// Stand-in for Brigadier's ImmutableStringReader: read-only view of a string and a cursor in it.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
