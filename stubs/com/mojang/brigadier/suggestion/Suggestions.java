// Stand-in for Brigadier's Suggestions: the suggestions for one command line, sorted by text.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All suggestions of the given sets, without repeats. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        // The command argument is ignored here, whereas Brigadier's merge uses it to widen every
        // suggestion to one shared range, which this stub's Suggestions does not carry.
        Set<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions suggestions : input) {
            all.addAll(suggestions.getList());
        }
        return create(all);
    }

    /** Sorts the suggestions case-insensitively by text. */
    static Suggestions create(Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        List<Suggestion> sorted = new ArrayList<>(suggestions);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(sorted);
    }
}
