/*
 * Rebuilds table column layouts from saved settings: complete yields a full id order, and merge
 * yields ids plus widths for a table that already shows some columns. Both work on plain id lists
 * and rely on insertion order, so the first occurrence of an id decides its place and later
 * duplicates drop out.
 */
package stau.metro.ui.results;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Completes a saved column order with columns it does not name yet, and merges a
 * saved column layout into the columns a table actually shows.
 */
final class ColumnOrder {
    private ColumnOrder() {
    }

    /** The saved order restricted to known columns, with the remaining known columns appended. */
    static @NotNull List<String> complete(@NotNull List<String> saved, @NotNull List<String> known) {
        var order = new LinkedHashSet<String>();
        // The first known column leads unless the saved order already places it.
        var label = known.get(0);
        if (!saved.contains(label)) {
            order.add(label);
        }
        for (var id : saved) {
            if (known.contains(id)) {
                order.add(id);
            }
        }
        order.addAll(known);
        return new ArrayList<>(order);
    }

    /**
     * Merges a saved column layout into the columns actually shown.
     *
     * <p>Shown columns keep their order and widths. A known column that the saved
     * order names but that is not shown is placed right after the shown column it
     * followed in the saved order (or first, if none preceded it), with its saved
     * width, or {@code defaultWidth} when no width was saved for it.
     */
    static @NotNull Layout merge(@NotNull List<String> savedOrder, @NotNull List<Integer> savedWidths,
                                 @NotNull List<String> shownOrder, @NotNull List<Integer> shownWidths,
                                 @NotNull Predicate<String> known, int defaultWidth) {
        var shown = new LinkedHashSet<>(shownOrder);
        var widthOf = new HashMap<String, Integer>();
        var absentAfter = new HashMap<String, List<String>>();
        String anchor = null;
        // The anchor is the latest shown column met so far in the saved order. It starts null, so
        // hidden columns saved before any shown one are grouped under the null key, which HashMap
        // accepts.
        for (int i = 0; i < savedOrder.size(); i++) {
            var id = savedOrder.get(i);
            if (shown.contains(id)) {
                anchor = id;
            } else if (known.test(id) && !widthOf.containsKey(id)) {
                // Widths are matched to the saved order by index, so a savedWidths list shorter
                // than savedOrder falls back to defaultWidth.
                widthOf.put(id, i < savedWidths.size() ? savedWidths.get(i) : defaultWidth);
                absentAfter.computeIfAbsent(anchor, a -> new ArrayList<>()).add(id);
            }
        }
        var order = new ArrayList<String>(savedOrder.size() + shownOrder.size());
        var widths = new ArrayList<Integer>(order.size());
        for (var id : absentAfter.getOrDefault(null, List.of())) {
            order.add(id);
            widths.add(widthOf.get(id));
        }
        // Example: saved [a, x, b, y] with widths [10, 20, 30], shown [b, a] with widths [50, 60].
        // x follows a with 20, and y follows b with defaultWidth, giving [b, y, a, x]. Shown
        // columns absent from the saved order get nothing appended.
        for (int i = 0; i < shownOrder.size(); i++) {
            var id = shownOrder.get(i);
            order.add(id);
            widths.add(shownWidths.get(i));
            for (var absent : absentAfter.getOrDefault(id, List.of())) {
                order.add(absent);
                widths.add(widthOf.get(absent));
            }
        }
        return new Layout(order, widths);
    }

    /** Column ids and their widths, index for index. */
    record Layout(@NotNull List<String> order, @NotNull List<Integer> widths) {
    }
}
