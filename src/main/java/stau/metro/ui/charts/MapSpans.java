/*
 * Collects a smart pointer for each distinct name at construction, in first-seen order, and later
 * holds the spans counted from them. The spans field stays null until counted is called. The
 * pointers accessor returns the live map, while entries returns a snapshot copy.
 */
package stau.metro.ui.charts;

import com.intellij.psi.SmartPsiElementPointer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source spans for a metro-map diagram: the pointers found for the names and the spans counted
 * from them, filled in later.
 */
final class MapSpans {

    private final Map<String, SmartPsiElementPointer<?>> pointers;
    private @Nullable Map<String, CodeSpan> spans;

    /** Keeps each name at most once, in {@code names} order, and drops names without a pointer. */
    MapSpans(
        @NotNull Collection<String> names,
        @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> finder
    ) {
        pointers = new LinkedHashMap<>();
        for (String name : names) {
            SmartPsiElementPointer<?> pointer = finder.apply(name);
            if (pointer != null) {
                // The finder is still called for every repeated name, but putIfAbsent keeps only
                // the first pointer found.
                pointers.putIfAbsent(name, pointer);
            }
        }
    }

    @NotNull Map<String, SmartPsiElementPointer<?>> pointers() {
        return pointers;
    }

    @NotNull List<Map.Entry<String, SmartPsiElementPointer<?>>> entries() {
        // A copy of the entries, in insertion order, taken at call time.
        return List.copyOf(pointers.entrySet());
    }

    /** The counted spans, or {@code null} before they have been counted. */
    @Nullable Map<String, CodeSpan> spans() {
        return spans;
    }

    /** Stores the counted spans. */
    void counted(@NotNull Map<String, CodeSpan> counted) {
        // Replaces any earlier spans and keeps the given map as it is.
        this.spans = counted;
    }
}
