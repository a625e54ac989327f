/*
 * Reduces a list of chart elements, each with an optional older and newer value and a zone per
 * side, to one immutable comparison record. A single pass in of sorts each element into added,
 * removed or present on both sides. That pass feeds per-side zone and value lists and, for rows
 * present on both sides, a ranking filtered by worsens. The lists then become ZoneCounts and
 * Stats, and the ranking is sorted by order for the same direction.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.Direction;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartElement;

/**
 * Compares the {@code previous} and {@code current} snapshot of a chart and distills a summary:
 * how many elements were added or removed, how the severity zones between the snapshots have
 * shifted, and which elements got worse.
 *
 * @param total number of compared elements
 * @param added rows present only in the newer snapshot
 * @param removed rows present only in the older snapshot
 * @param before zone counting of the older snapshot
 * @param after zone counting of the newer snapshot
 * @param addedZones newer counting restricted to the added rows
 * @param statsBefore continuous summary of the older snapshot; {@code null} when it has no values
 * @param statsAfter continuous summary of the newer snapshot; {@code null} when it has no values
 * @param neutral {@code true} when the metric defines no direction (worse/better do not apply
 *                    and rankings degrade to a change ranking)
 * @param ranking degrading (or, when neutral, changed) rows, worst first
 */
public record ChangeSummary(int total, int added, int removed,
                            @NotNull ZoneCounts before, @NotNull ZoneCounts after,
                            @NotNull ZoneCounts addedZones,
                            @Nullable Stats statsBefore, @Nullable Stats statsAfter,
                            boolean neutral, @NotNull List<Row> ranking) {

    /** Tolerance below which a change is deemed unchanged (filters floating-point noise). */
    private static final double TOLERANCE = 1e-12;

    /**
     * A degrading element: present in both snapshots, but worse (direction-adjusted) in the
     * newer one.
     *
     * @param name full element name (semantic identity of the row)
     * @param before value in the older snapshot
     * @param after value in the newer snapshot
     * @param delta {@code after − before}, signed
     * @param zoneBefore zone of the older snapshot
     * @param zoneAfter zone of the newer snapshot
     */
    public record Row(@NotNull String name, double before, double after, double delta,
                      @NotNull Severity zoneBefore, @NotNull Severity zoneAfter) {
    }

    /**
     * Continuous summary of a snapshot: mean (arithmetic over all rows), median (nearest rank),
     * and maximum.
     */
    public record Stats(double mean, double median, double max) {

        /** Summary statistics over all values; {@code null} for an empty column. */
        static @Nullable Stats of(@NotNull List<Double> values) {
            // Returning early keeps the sort and the rank arithmetic off an empty array, so the
            // orElseThrow below can never fire.
            if (values.isEmpty()) return null;
            double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            double mean = Arrays.stream(sorted).average().orElseThrow();
            // Zero-based nearest rank: for 4 values ceil(2.0) − 1 = 1 picks the lower middle
            // value, for 5 values ceil(2.5) − 1 = 2 picks the exact middle, and for 1 value it
            // picks index 0.
            int rank = (int) Math.ceil(0.5 * sorted.length) - 1;
            // The array is already sorted, so its last entry is the maximum without a second scan.
            return new Stats(mean, sorted[rank], sorted[sorted.length - 1]);
        }
    }

    /**
     * Builds the comparison summary of two snapshots.
     *
     * @param elements change of the element column: previous value, current value, zone of each
     *                 side; {@code null} on one side marks an added or removed row
     * @param direction which direction of movement counts as a degradation
     */
    public static @NotNull ChangeSummary of(@NotNull List<ChartElement> elements,
                                            @NotNull Direction direction) {
        int added = 0, removed = 0;
        List<Severity> zonesBefore = new ArrayList<>(), zonesAfter = new ArrayList<>(),
                addedZoneList = new ArrayList<>();
        List<Double> valuesBefore = new ArrayList<>(), valuesAfter = new ArrayList<>();
        List<Row> ranking = new ArrayList<>();
        for (ChartElement element : elements) {
            Double previous = element.previous(), current = element.current();
            // Zones and values are collected per side before the classification below, so a
            // removed row still counts in the older snapshot and an added row in the newer one.
            if (previous != null) {
                zonesBefore.add(element.previousZone());
                valuesBefore.add(previous);
            }
            if (current != null) {
                zonesAfter.add(element.currentZone());
                valuesAfter.add(current);
            }
            // A row with both sides null falls through every branch and reaches only total, not
            // any zone list, value list or counter.
            if (previous == null && current != null) {
                added++;
                // Only added rows feed addedZones, always with their newer zone.
                addedZoneList.add(element.currentZone());
            } else if (previous != null && current == null) {
                removed++;
            } else if (previous != null) {
                // Both sides are non-null in this branch, so unboxing cannot fail; previous 4.0
                // and current 6.5 give delta 2.5.
                double delta = current - previous;
                if (worsens(delta, direction)) {
                    ranking.add(new Row(element.name(), previous, current, delta,
                            element.previousZone(), element.currentZone()));
                }
            }
        }
        // Sorting happens before List.copyOf, so the stored unmodifiable list is already in
        // ranking order.
        ranking.sort(order(direction));
        // total is the raw input size, so it also counts rows that have neither value.
        return new ChangeSummary(elements.size(), added, removed,
                ZoneCounts.of(zonesBefore), ZoneCounts.of(zonesAfter), ZoneCounts.of(addedZoneList),
                Stats.of(valuesBefore), Stats.of(valuesAfter),
                direction == Direction.NEUTRAL, List.copyOf(ranking));
    }

    /** Whether a delta counts as a degradation — a direction-adjusted epsilon decision. */
    private static boolean worsens(double delta, @NotNull Direction direction) {
        // The tolerance test runs first, so even under NEUTRAL a noise delta such as 1e-13 is not
        // listed as a change.
        if (Math.abs(delta) < TOLERANCE) return false;
        // Under HIGHER_IS_WORSE a delta of +0.5 is a degradation and −0.5 is not; HIGHER_IS_BETTER
        // inverts this.
        return switch (direction) {
            case HIGHER_IS_WORSE -> delta > 0;
            case HIGHER_IS_BETTER -> delta < 0;
            // NEUTRAL: any change counts — the ranking is the change ranking.
            case NEUTRAL -> true;
        };
    }

    /**
     * Ranking order: worst delta first (neutral: largest absolute delta first); ties break
     * by name.
     */
    private static Comparator<Row> order(@NotNull Direction direction) {
        Comparator<Row> byChange = switch (direction) {
            // Reversing the ascending order puts the largest increase first, so +3 ranks before
            // +1.
            case HIGHER_IS_WORSE -> Comparator.comparingDouble(Row::delta).reversed();
            // Ascending order puts the largest drop first, so −3 ranks before −1.
            case HIGHER_IS_BETTER -> Comparator.comparingDouble(Row::delta);
            // The explicit type argument is needed because the lambda's parameter type cannot be
            // inferred through the chained reversed(); here −5 ranks before +2.
            case NEUTRAL -> Comparator.<Row>comparingDouble(row -> Math.abs(row.delta())).reversed();
        };
        // Equal deltas fall back to the natural String order of the names, which gives a stable
        // ranking across calls.
        return byChange.thenComparing(Row::name);
    }
}
