/*
 * Assigns each chart element a fill, keyed by element name. Elements without a finite current
 * value get NO_VALUE and take no further part. The rest are coloured either by their threshold
 * zone or by the quintile of their value among the other valued elements. The quintile path sorts
 * a copy of the values and counts, by binary search, how many are strictly smaller than each one.
 * It then scales that count to an index into TONES.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import stau.metro.ui.results.ChartElement;

/**
 * Computes the fill of each element on the chart map.
 *
 * <p>Measured values are fitted on an equal-count scale: they are grouped by their rank, not by
 * prescribed boundaries, into five tones. A brighter tone therefore means a relatively larger
 * value and notes nothing about the limits.
 */
final class MapFills {

    /** The five tones, ordered from the smallest values to the largest. */
    private static final MapFill[] TONES = {MapFill.Q1, MapFill.Q2, MapFill.Q3, MapFill.Q4, MapFill.Q5};

    private MapFills() {
        // utility class, not meant to be instantiated
    }

    /**
     * Distributes the given values into five equal-count quintiles: each value is a number from 0
     * to 4, the smallest values get 0. Equal values always get the same quintile.
     *
     * @param values the values to distribute
     * @return the quintile of each value, in the order of {@code values}
     */
    static int @NotNull [] quintiles(final double @NotNull [] values) {
        // Sorting a copy keeps the caller's order, which the result must follow; an empty input
        // yields an empty result.
        final double[] sorted = values.clone();

        Arrays.sort(sorted);

        final var quintiles = new int[values.length];

        for (var i = 0; i < values.length; i += 1) {
            // Ties share the same count of smaller values, which is why equal values land in the
            // same quintile.
            final long lower = lowerCount(sorted, values[i]);

            // The product is taken in long so it cannot overflow; for example, 10 values with 3
            // smaller ones give 5 * 3 / 10 = 1.
            quintiles[i] = (int) Math.min(4L, 5L * lower / values.length);
        }

        return quintiles;
    }

    /**
     * Number of the given sorted values that are strictly smaller than the given value.
     */
    private static int lowerCount(final double[] sorted, final double value) {
        var low = 0;
        var high = sorted.length;

        while (low < high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            final var middle = (low + high) >>> 1;

            // This is a lower-bound search: low ends at the first index whose value is not below
            // the target, which equals the count of smaller values.
            if (sorted[middle] < value) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }

        return low;
    }

    /**
     * Computes the fill of each given element by its name.
     *
     * @param elements   the elements of the project
     * @param thresholds {@code true} to fill by the threshold zones of the values, {@code false} to
     *                   fill by the relative scale of the values
     */
    static @NotNull Map<String, MapFill> of(
            final @NotNull List<ChartElement> elements, final boolean thresholds) {
        final Map<String, MapFill> fills = new HashMap<>();

        final List<ChartElement> valued = new ArrayList<>();

        for (final ChartElement element : elements) {
            if (hasValue(element)) {
                valued.add(element);
            } else {
                // Unvalued elements are kept out of the ranking so they cannot shift the quintiles
                // of the valued ones.
                fills.put(element.name(), MapFill.NO_VALUE);
            }
        }

        if (thresholds) {
            for (final ChartElement element : valued) {
                final var fill = switch (element.currentZone()) {
                    case ERROR -> MapFill.ERROR;
                    case WARNING -> MapFill.WARNING;
                    // OK and NONE zones are drawn alike.
                    case OK, NONE -> MapFill.INSIDE;
                };

                fills.put(element.name(), fill);
            }
        } else {
            // The array follows the order of valued, so index i below refers to the same element.
            final var values = valued.stream()
                .mapToDouble(ChartElement::current)
                .toArray();
            final var quintiles = quintiles(values);

            for (var i = 0; i < quintiles.length; i += 1) {
                fills.put(valued.get(i).name(), TONES[quintiles[i]]);
            }
        }

        return fills;
    }

    private static boolean hasValue(final ChartElement element) {
        final var value = element.current();

        // Null, NaN and infinite values all count as having no value.
        return value != null && Double.isFinite(value);
    }
}
