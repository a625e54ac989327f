/*
 * Splits the current values of chart elements into histogram buckets and counts each bucket's
 * elements per severity zone. Whole-number data spanning at most 40 gets one bucket per value,
 * centred on it. Everything else gets equal-width buckets: the width comes from
 * AxisTicks.niceStep, and the grid is anchored on a limit value when one exists. The limits' sides
 * decide which edge of a bucket is closed, and linePosition places threshold lines to fit the
 * unit-bucket layout.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartElement;

/**
 * Buckets of the distribution histogram.
 */
public final class Binning {

    /** Target bucket count for continuous and ratio data. */
    static final int TARGET_BINS = 20;

    /** Largest integer span that still gets one bucket per whole value. */
    static final int MAX_UNIT_RANGE = 40;

    /**
     * Distance from a whole number under which a value counts as whole.
     */
    private static final double INTEGRAL_TOLERANCE = 1e-7;

    /**
     * Distance, in grid units, under which a value is treated as lying on an edge.
     */
    private static final double INDEX_TOLERANCE = 1e-9;

    private static final double EDGE_SCALE = 1e9;

    /**
     * Per-zone element counts of one bucket between {@code lower} and {@code upper} on the axis.
     */
    public record Bin(double lower, double upper, int ok, int warning, int error, int none) {

        public int total() {
            return ok + warning + error + none;
        }

        public int count(@NotNull Severity zone) {
            return switch (zone) {
                case OK -> ok;
                case WARNING -> warning;
                case ERROR -> error;
                case NONE -> none;
            };
        }
    }

    /**
     * Buckets of one distribution plus how the frame must treat them.
     *
     * @param unitBins whether each bucket holds exactly one whole value.
     * @param integral whether the domain counts whole units.
     */
    public record Result(@NotNull List<Bin> bins, boolean unitBins, boolean integral) {

        /** Lower edge of the first bucket, upper edge of the last. */
        public double min() {
            // An empty result reports the range 0 to 0.
            return bins.isEmpty() ? 0 : bins.get(0).lower();
        }

        public double max() {
            return bins.isEmpty() ? 0 : bins.get(bins.size() - 1).upper();
        }
    }

    private Binning() {
    }

    /**
     * Buckets computed from the elements' current values, aligned to a limit value if there is one.
     *
     * <p>Buckets are closed above ({@code lower < v <= upper}) unless every limit is a lower bound,
     * in which case they are closed below.
     *
     * <p>Without limits, every edge sits on the min-aligned nice-step grid. Integral data with a
     * narrow spread gets unit buckets (one per whole value); ratio and continuous data that is
     * constant gets a single bucket, not a degenerate zero-width ladder.
     *
     * @param elements the render-model elements of this distribution.
     * @param limits   its limits (possibly none).
     * @param ratio    whether the values are ratios in {@code [0, 1]} (axis shown as a percentage).
     */
    @NotNull
    public static Result of(@NotNull List<ChartElement> elements, @NotNull List<Limit> limits, boolean ratio) {
        return of(elements, limits, ratio, false);
    }

    /**
     * @param continuous {@code true} for successive snapshots (a trend series): no unit buckets and
     *                   no integral axis.
     */
    @NotNull
    static Result of(@NotNull List<ChartElement> elements, @NotNull List<Limit> limits, boolean ratio, boolean continuous) {
        // Elements without a current value are skipped; if none remain, there are no buckets.
        var values = elements.stream().filter(element -> element.current() != null).toList();
        if (values.isEmpty()) {
            return new Result(List.of(), false, false);
        }
        var min = Double.POSITIVE_INFINITY;
        var max = Double.NEGATIVE_INFINITY;
        // Data counts as integral only when it is neither ratio nor trend data and every value is
        // whole; the loop clears the flag on the first fraction.
        var integral = !ratio && !continuous;
        for (var element : values) {
            var value = element.current();
            min = Math.min(min, value);
            max = Math.max(max, value);
            integral &= isWhole(value);
        }
        if (integral && max - min <= MAX_UNIT_RANGE) {
            // Example: values 3, 5 and 7 give five buckets centred on 3 through 7, with 4 and 6
            // empty.
            return unitBins(values, (long) Math.rint(min), (long) Math.rint(max));
        }
        // A constant value sizes its buckets from its own magnitude: values that are all 4.0 give
        // raw 0.2.
        var raw = max > min ? (max - min) / TARGET_BINS : Math.abs(max) / TARGET_BINS;
        // For constant-zero ratio or trend data, niceStep would return width 1; 0.05 turns into a
        // bucket width of 0.05 instead.
        if ((ratio || continuous) && raw == 0) {
            raw = 0.05;
        }
        var width = AxisTicks.niceStep(raw, integral);
        var anchor = anchor(limits, min, width);
        var closedAbove = closedAbove(limits);
        // The value-to-index map never decreases as the value grows, so every element's index lies
        // between first and last.
        var first = index(min, anchor, width, closedAbove);
        var last = index(max, anchor, width, closedAbove);
        // One row per bucket and one column per severity ordinal; bin reads the columns back by
        // ordinal.
        var counts = new int[(int) (last - first + 1)][Severity.values().length];
        for (var element : values) {
            var bin = (int) (index(element.current(), anchor, width, closedAbove) - first);
            counts[bin][element.currentZone().ordinal()]++;
        }
        var bins = new ArrayList<Bin>(counts.length);
        for (var index = 0; index < counts.length; index++) {
            // Bucket index k runs from anchor + k·width to the next edge. With anchor 0 and width
            // 5, index 1 is 5 to 10 and index 2 is 10 to 15.
            var lower = anchor + (first + index) * width;
            bins.add(bin(clean(lower), clean(lower + width), counts[index]));
        }
        return new Result(List.copyOf(bins), false, integral);
    }

    /**
     * Axis position where a threshold line is drawn: the limit value as is, except that unit
     * buckets sit between whole numbers and the line goes to the edge separating the neighbouring
     * buckets.
     */
    public static double linePosition(@NotNull Limit limit, @NotNull Result result) {
        // On equal-width grids the line stays on the exact limit value, which the anchor may
        // already have put on an edge.
        if (!result.unitBins()) {
            return limit.value();
        }
        // On unit buckets, an ABOVE limit of 5 or 5.3 goes to 5.5, and a BELOW limit of 5 goes to
        // 4.5. The tolerance keeps 4.99999999 counted as 5.
        return limit.side() == Side.ABOVE
            ? Math.floor(limit.value() + INTEGRAL_TOLERANCE) + 0.5
            : Math.ceil(limit.value() - INTEGRAL_TOLERANCE) - 0.5;
    }

    static boolean isWhole(double value) {
        return Math.abs(value - Math.rint(value)) < INTEGRAL_TOLERANCE;
    }

    private static Result unitBins(List<ChartElement> values, long min, long max) {
        var counts = new int[(int) (max - min + 1)][Severity.values().length];
        for (var element : values) {
            // Rounding maps each value to its bucket; this is reached only when every value passed
            // isWhole.
            counts[(int) (Math.rint(element.current()) - min)][element.currentZone().ordinal()]++;
        }
        var bins = new ArrayList<Bin>(counts.length);
        for (var index = 0; index < counts.length; index++) {
            // Edges sit half a unit either side of the value, so value 3 fills 2.5 to 3.5.
            bins.add(bin(min + index - 0.5, min + index + 0.5, counts[index]));
        }
        return new Result(List.copyOf(bins), true, true);
    }

    /**
     * Rounds a computed edge to nine decimals and turns a negative zero into a positive one.
     */
    private static double clean(double edge) {
        // Example: 0.30000000000000004 becomes 0.3. Adding 0.0 turns -0.0 into 0.0 under IEEE
        // addition.
        return (Math.rint(edge * EDGE_SCALE) / EDGE_SCALE) + 0.0;
    }

    /**
     * Having no limits counts as closed above, and so does any set with at least one limit not on
     * the BELOW side.
     */
    static boolean closedAbove(@NotNull List<Limit> limits) {
        return !allBelow(limits);
    }

    private static Bin bin(double lower, double upper, int[] counts) {
        return new Bin(
            lower, upper,
            counts[Severity.OK.ordinal()],
            counts[Severity.WARNING.ordinal()],
            counts[Severity.ERROR.ordinal()],
            counts[Severity.NONE.ordinal()]
        );
    }

    /**
     * Grid anchor: the value of the limit at the first threshold level that has one (so that limit
     * lands exactly on an edge), otherwise the plain floor grid.
     */
    private static double anchor(List<Limit> limits, double min, double width) {
        // Levels are tried in their declaration order, and within a level the first matching limit
        // in the list wins.
        for (var level : ThresholdLevel.values()) {
            for (var limit : limits) {
                if (limit.level() == level) {
                    return limit.value();
                }
            }
        }
        // Without limits, the grid passes through the multiple of width at or below min: min 13
        // with width 5 gives 10.
        return Math.floor(min / width) * width;
    }

    private static boolean allBelow(List<Limit> limits) {
        return !limits.isEmpty() && limits.stream().allMatch(limit -> limit.side() == Side.BELOW);
    }

    /**
     * Grid index of the bucket holding the value; a position within float error of an edge snaps
     * to it first.
     */
    private static long index(double value, double anchor, double width, boolean closedAbove) {
        var position = (value - anchor) / width;
        var nearest = Math.rint(position);
        // A position of 1.9999999999 counts as the edge 2, so float error cannot move a value
        // across an edge.
        var snapped = Math.abs(position - nearest) < INDEX_TOLERANCE ? nearest : position;
        // Closed above, position 2 maps to index 1, so a value on an edge joins the lower bucket;
        // closed below, it maps to 2 and joins the upper one.
        return closedAbove ? (long) Math.ceil(snapped) - 1 : (long) Math.floor(snapped);
    }
}
