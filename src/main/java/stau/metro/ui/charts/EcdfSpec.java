/*
 * Builds the plot spec map for a cumulative-distribution step chart from a ChartData and its Ecdf.
 * The ECDF points become x, y and tooltip columns for one step layer, the data's limits become
 * marker lines with stacked labels, and a value x axis is paired with a fixed 0–100 percent y
 * axis. The value scale affects only the tooltip values, the limit positions and labels, and the x
 * ticks; the step's x column keeps the raw point values.
 */
package stau.metro.ui.charts;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.Side;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartData;

/**
 * Grammar-of-graphics spec of the cumulative-distribution chart; returns a plain spec map.
 */
final class EcdfSpec {

    /** Lowest top offset of the limit labels. */
    private static final double LABEL_TOP = 20;

    /** Vertical space per limit label, so several do not collide. */
    private static final double LABEL_STEP = 8;

    /** Offset added below the stacked limit labels. */
    private static final double LABEL_BOTTOM = 10;

    /** Target number of x-axis ticks. */
    private static final int X_TICKS = 8;

    /** Breaks of the fixed 0-100% axis. */
    private static final List<Double> PERCENT_BREAKS = List.of(0.0, 25.0, 50.0, 75.0, 100.0);

    private EcdfSpec() {
    }

    @NotNull
    static Map<String, Object> build(@NotNull ChartData data, @NotNull Ecdf ecdf) {
        // The two-argument form always draws on the linear value scale.
        return build(data, ecdf, ValueScale.LINEAR);
    }

    /** Builds the chart in the given value {@code scale}; the ECDF itself is untouched. */
    @NotNull
    static Map<String, Object> build(@NotNull ChartData data,
                                     @NotNull Ecdf ecdf,
                                     @NotNull ValueScale scale) {
        // Ratio metrics are formatted as percentages, and their ticks are never forced to whole
        // numbers.
        boolean percent = data.isRatio();

        List<Object> xs = SpecSupport.list();
        List<Object> ys = SpecSupport.list();
        List<Object> tip = SpecSupport.list();
        // Starts true for non-ratio metrics and is ANDed with each point's wholeness, so a single
        // fractional value turns whole-number ticks off.
        boolean integralValues = !percent;
        boolean origin = true;
        for (Ecdf.Point point : ecdf.points()) {
            String tooltip = MetroBundle.message("charts.cumulative.tip",
                    NumberTexts.format(point.percent() / 100, true),
                    NumberTexts.format(scale.value(point.value()), percent));
            // The first point is added twice, the first time at y 0, so the step rises from zero
            // at the lowest value; points (3, 40) and (5, 100) give xs 3, 3, 5 and ys 0, 40, 100.
            if (origin) {
                xs.add(point.value());
                ys.add(0.0);
                tip.add(tooltip);
                origin = false;
            }
            xs.add(point.value());
            ys.add(point.percent());
            tip.add(tooltip);
            integralValues &= Binning.isWhole(point.value());
        }
        double min = ecdf.quantile(0);
        double max = ecdf.max();
        // A constant metric leaves a single value: widen the value axis so the step renders.
        boolean flat = !(max > min);
        // Example: every value 4 gives min 4 and max 4, so the axis spans 4 to 5.
        double xMax = flat ? min + 1 : max;

        // The hv step runs horizontally to the next x and then vertically to its y, which gives
        // the cumulative staircase shape.
        List<Object> layers = SpecSupport.list(SpecSupport.map(
                "geom", "step",
                "direction", "hv",
                "data", SpecSupport.map("x", xs, "y", ys, "tip", tip),
                "mapping", SpecSupport.map("x", "x", "y", "y"),
                "color", ChartTheme.zoneHex(Severity.OK),
                "size", 1.2,
                "tooltips", SpecSupport.tipTooltips()));
        // Leaves room for all stacked labels: four limits give 3 × 8 + 10 = 34, while zero, one or
        // two limits give 2, 10 or 18 and fall back to 20.
        double limitLabelTop = Math.max(LABEL_TOP, (data.limits().size() - 1) * LABEL_STEP + LABEL_BOTTOM);
        // Lines are placed at the limit's scaled position and span min to xMax; 100 is the top of
        // the percent axis.
        layers.addAll(SpecSupport.limitLines(
                data.limits(),
                limit -> scale.position(limit.value()),
                limit -> label(ecdf, scale.apply(limit), limit, percent),
                min, xMax, limitLabelTop, LABEL_STEP, 100));

        List<Object> percentLabels = SpecSupport.list();
        for (double breakValue : PERCENT_BREAKS) {
            // Breaks are on the 0–100 scale but the formatter takes fractions, so 25 is passed as
            // 0.25.
            percentLabels.add(NumberTexts.format(breakValue / 100, true));
        }
        Map<String, Object> yScale = SpecSupport.map(
                "aesthetic", "y",
                "name", MetroBundle.message("charts.axis.percent", ChartTexts.elements(data.metric().getLevel())),
                "limits", SpecSupport.list(0.0, 100.0),
                "breaks", SpecSupport.copy(PERCENT_BREAKS),
                "labels", percentLabels);

        Map<String, Object> xScale = SpecSupport.scale(
                "x",
                scale.axisTitle(data.metric()),
                scale.ticks(min, xMax, X_TICKS, integralValues, percent));
        // Explicit limits are set only for a flat metric; otherwise the scale keeps the range
        // derived from the data.
        if (flat) {
            xScale.put("limits", SpecSupport.list(min, xMax));
        }

        return SpecSupport.plot(layers, SpecSupport.list(xScale, yScale));
    }

    private static String label(Ecdf ecdf, Limit positioned, Limit limit, boolean percent) {
        // The share is computed against the limit converted to the current scale, while the
        // printed value keeps the limit's own unscaled value; ecdf percents are divided by 100 to
        // become fractions.
        String span = NumberTexts.format(ecdf.percentLeftOf(positioned) / 100, true);
        String value = NumberTexts.format(limit.value(), percent);
        return limit.side() == Side.ABOVE
                ? MetroBundle.message("charts.cumulative.limit.above", span, value)
                : MetroBundle.message("charts.cumulative.limit.below", span, value);
    }
}
