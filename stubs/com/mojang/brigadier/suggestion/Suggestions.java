// Stand-in for Brigadier's Suggestions: the suggestions for one command line, sorted by text.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(new StringRange(0, 0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All suggestions of the given sets, without repeats. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Set<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions suggestions : input) {
            all.addAll(suggestions.getList());
        }
        return create(all);
    }

    /** Sorts the suggestions case-insensitively by text, over the range spanning them all. */
    static Suggestions create(Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        List<Suggestion> sorted = new ArrayList<>(suggestions);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        int start = sorted.stream().mapToInt(s -> s.getRange().getStart()).min().orElse(0);
        int end = sorted.stream().mapToInt(s -> s.getRange().getEnd()).max().orElse(0);
        return new Suggestions(new StringRange(start, end), sorted);
    }
}
