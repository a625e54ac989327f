/*
 * Picks a round tick step for an axis range, then lists the tick positions and their formatted
 * labels. The method of divides the span by the wanted tick count and rounds that up to a step
 * with niceStep. It then emits every whole multiple of the step inside the range. Each label is
 * formatted by NumberTexts, which also receives the step.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.NumberTexts;

/**
 * "Nice number" ticks and their labels for the chart axes.
 */
public final class AxisTicks {

    /** Step mantissas, multiplied by a power of ten (continuous axes). */
    private static final double[] STEPS = {1, 2, 2.5, 5, 10};

    /** Step mantissas for counted axes; {@code 2.5 × k} would split a unit, so counts step 2-5-10. */
    private static final double[] INTEGRAL_STEPS = {1, 2, 5, 10};

    /**
     * Slack used in two places: a relative margin in niceStep and an index margin in of. A value
     * off by float error from a step or a bound still counts as reaching it.
     */
    private static final double TOLERANCE = 1e-9;

    /**
     * Ticks on an axis and their labels.
     *
     * @param values the tick positions, in axis units.
     * @param labels one label per position, equal in length to {@code values}.
     */
    public record Ticks(@NotNull List<Double> values, @NotNull List<String> labels) {}

    private AxisTicks() {
    }

    /**
     * The smallest step, a mantissa times a power of ten, that is not below {@code raw}; {@code 1} for a
     * non-positive, infinite or undefined {@code raw}.
     */
    public static double niceStep(double raw, boolean integral) {
        // The negated test also catches NaN, which fails every comparison.
        if (!(raw > 0) || Double.isInfinite(raw)) {
            return 1;
        }
        // Power of ten at or below raw. For raw 0.37 this is 0.1; mantissas 1, 2 and 2.5 then fall
        // short, and 5 gives 0.5.
        var magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        for (var mantissa : integral ? INTEGRAL_STEPS : STEPS) {
            var step = magnitude * mantissa;
            if (step >= raw * (1 - TOLERANCE)) {
                // Counted axes never step below one unit. For raw 0.3 the grid picks 0.5, which is
                // then raised to 1.
                return integral ? Math.max(1, step) : step;
            }
        }
        return magnitude * 10;
    }

    /**
     * Ticks that fall inside {@code [min, max]}, about {@code target} of them.
     *
     * @param integral whether only whole units make sense.
     * @param percent  whether values are ratios (rendered as a percentage).
     */
    @NotNull
    public static Ticks of(double min, double max, int target, boolean integral, boolean percent) {
        var values = new ArrayList<Double>();
        var step = 0.0;
        // An empty or inverted range yields the single tick min and leaves step at 0 for the
        // formatter.
        if (max <= min) {
            values.add(min);
        } else {
            // A target of zero makes the raw step infinite, and a negative target makes it
            // negative; both give step 1.
            step = niceStep((max - min) / target, integral);
            // Example: range 0 to 100 with target 5 gives step 20, first 0 and last 5, so the
            // ticks are 0, 20 up to 100. The slack keeps 100 even if 100/20 lands just below 5.
            var first = (long) Math.ceil(min / step - TOLERANCE);
            var last = (long) Math.floor(max / step + TOLERANCE);
            for (var k = first; k <= last; k++) {
                // Each tick is k times step rather than a running sum, so error does not build up
                // along the axis.
                values.add(k * step);
            }
        }
        var labels = new ArrayList<String>(values.size());
        for (var value : values) {
            labels.add(NumberTexts.format(value, percent, step));
        }
        return new Ticks(List.copyOf(values), List.copyOf(labels));
    }
}
