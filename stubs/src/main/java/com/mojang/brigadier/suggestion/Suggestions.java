// Stand-in for Brigadier (not served here): Suggestions, a sorted list of completions.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    // Sorts case-insensitively and drops repeated texts.
    public Suggestions(Collection<Suggestion> suggestions) {
        TreeMap<String, Suggestion> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        for (Suggestion suggestion : suggestions) { sorted.putIfAbsent(suggestion.getText(), suggestion); }
        this.list = List.copyOf(sorted.values());
    }

    public List<Suggestion> getList() { return list; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }
}
