/*
 * Turns EvolutionData into a plot spec map for one series across runs. Run i sits at x position i
 * + 1. A run without a finite value is skipped but keeps its slot, so gaps stay visible. The spec
 * has a line layer, a point layer that carries the tooltips, and a larger marker on the current
 * run. The class also provides the series title, the check that anything can be drawn, and the
 * summary text that EvolutionDialog shows under the chart.
 */
package stau.metro.ui.charts;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.i18n.StauLocale;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.EvolutionData;

/**
 * Grammar-of-graphics spec of the evolution chart: one series of the selected
 * metric over the runs, with the current run marked. A constant series still
 * renders, on a widened value axis.
 */
final class EvolutionSpec {

    private static final int Y_TICKS = 5;

    /** Most x-axis labels shown, so they stay legible. */
    private static final int MAX_X_LABELS = 8;

    private static final String DATE_PATTERN = "d MMM HH:mm";

    private EvolutionSpec() {
    }

    /** Whether a series has at least one finite value to draw. */
    static boolean hasValues(@NotNull EvolutionData data, @NotNull EvolutionData.Series series) {
        // EvolutionDialog calls this before build to choose between the chart and the empty
        // message.
        return data.points().stream().anyMatch(point -> finite(point.of(series)));
    }

    @NotNull
    static Map<String, Object> build(@NotNull EvolutionData data, @NotNull EvolutionData.Series series) {
        boolean percent = data.isRatio();
        List<Object> xs = SpecSupport.list();
        List<Object> ys = SpecSupport.list();
        List<Object> tip = SpecSupport.list();
        List<Object> currentX = SpecSupport.list();
        List<Object> currentY = SpecSupport.list();

        boolean integral = !percent;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        List<EvolutionData.Point> points = data.points();
        // The loop runs over indexes of every point, not over a filtered list, so positions stay
        // aligned with the x-axis breaks.
        for (int index = 0; index < points.size(); index++) {
            EvolutionData.Point point = points.get(index);
            Double value = point.of(series);
            if (!finite(value)) {
                continue;
            }
            double position = index + 1;
            xs.add(position);
            ys.add(value);
            tip.add(MetroBundle.message(point.current() ? "evolution.tip.current" : "evolution.tip",
                    point.label(), NumberTexts.format(value, percent)));
            // One fractional value turns off whole-number y ticks; min and max cover finite values
            // only.
            integral &= Binning.isWhole(value);
            min = Math.min(min, value);
            max = Math.max(max, value);
            if (point.current()) {
                currentX.add(position);
                currentY.add(value);
            }
        }

        String color = ChartTheme.zoneHex(Severity.OK);
        // The line has no tooltips, so hovering is handled only by the point layer and its tip
        // column.
        List<Object> layers = SpecSupport.list(SpecSupport.map(
                "geom", "line",
                "data", SpecSupport.map("x", xs, "y", ys),
                "mapping", SpecSupport.map("x", "x", "y", "y"),
                "color", color,
                "size", 1.2,
                "tooltips", "none"));
        layers.add(SpecSupport.map(
                "geom", "point",
                "data", SpecSupport.map("x", SpecSupport.copy(xs), "y", SpecSupport.copy(ys), "tip", tip),
                "mapping", SpecSupport.map("x", "x", "y", "y"),
                "color", color,
                "size", 3.5,
                "tooltips", SpecSupport.tipTooltips()));
        // The marker layer is added only when the current run has a finite value in this series.
        if (!currentX.isEmpty()) {
            layers.add(SpecSupport.map(
                    "geom", "point",
                    "data", SpecSupport.map("x", currentX, "y", currentY),
                    "mapping", SpecSupport.map("x", "x", "y", "y"),
                    "shape", 1,
                    "size", 7.0,
                    "color", ChartTheme.foreground(),
                    "tooltips", "none"));
        }

        return SpecSupport.plot(layers, SpecSupport.list(
                xScale(points),
                yScale(data, series, min, max, integral, percent)));
    }

    /** One ordinal tick per run, labelled with the run's moment, thinned when there are many. */
    private static Map<String, Object> xScale(List<EvolutionData.Point> points) {
        // Run moments are formatted in the system zone with the plugin's current locale.
        DateTimeFormatter format = DateTimeFormatter.ofPattern(DATE_PATTERN, StauLocale.current())
                .withZone(ZoneId.systemDefault());
        // Example: 20 runs give ceil(20 / 8) = 3, so runs 1, 4, 7, …, 19 are labelled, which is 7
        // labels; 8 or fewer runs are all labelled.
        int every = Math.max(1, (int) Math.ceil(points.size() / (double) MAX_X_LABELS));
        List<Object> breaks = SpecSupport.list();
        List<Object> labels = SpecSupport.list();
        for (int index = 0; index < points.size(); index += every) {
            breaks.add((double) (index + 1));
            labels.add(format.format(points.get(index).moment()));
        }
        return SpecSupport.map(
                "aesthetic", "x",
                "name", MetroBundle.message("evolution.axis.runs"),
                "breaks", breaks,
                "labels", labels,
                // Half a step of padding around the first and last run.
                "limits", SpecSupport.list(0.5, points.size() + 0.5));
    }

    private static Map<String, Object> yScale(EvolutionData data,
                                              EvolutionData.Series series,
                                              double min,
                                              double max,
                                              boolean integral,
                                              boolean percent) {
        double lower = min;
        double upper = max;
        // For a flat series the margin is 0.05 for ratios, otherwise the larger of 1 and a tenth
        // of |min|. For example, a constant 50 gives 45 to 55, and a constant 0 gives 0 to 1,
        // because non-negative data is never padded below zero.
        if (!(upper > lower)) {
            double margin = percent ? 0.05 : Math.max(1, Math.abs(min) * 0.1);
            lower = min >= 0 ? Math.max(0, min - margin) : min - margin;
            upper = max + margin;
        }
        Map<String, Object> scale = SpecSupport.scale(
                "y", seriesTitle(data, series), AxisTicks.of(lower, upper, Y_TICKS, integral, percent));
        // Explicit limits are set only in the flat case; otherwise the axis follows the ticks and
        // data.
        if (!(max > min)) {
            scale.put("limits", SpecSupport.list(lower, upper));
        }
        return scale;
    }

    /** The axis title and readout name of one series. */
    @NotNull
    @Nls
    static String seriesTitle(@NotNull EvolutionData data, @NotNull EvolutionData.Series series) {
        String metric = ChartTexts.axisTitle(data.metric());
        // The switch covers all three series kinds; an element series names the element through
        // String.valueOf.
        return switch (series) {
            case ELEMENT -> MetroBundle.message("evolution.series.element", metric, String.valueOf(data.element()));
            case TOTAL -> MetroBundle.message("evolution.series.total", metric);
            case MEAN -> MetroBundle.message("evolution.series.mean", metric);
        };
    }

    /**
     * The chart readout: run count plus the change between the first and the last
     * run with a value, or a note when there is a single run.
     */
    @NotNull
    static List<String> summary(@NotNull EvolutionData data, @NotNull EvolutionData.Series series) {
        List<String> lines = new ArrayList<>(2);
        lines.add(MetroBundle.message("evolution.runs", NumberTexts.formatCount(data.points().size())));

        // Both ends are found by scanning from opposite directions. They are the same point when
        // only one run has a value, and the change line is then omitted.
        EvolutionData.Point first = firstWithValue(data, series, false);
        EvolutionData.Point last = firstWithValue(data, series, true);
        if (first != null && last != null && first != last) {
            boolean percent = data.isRatio();
            // Unboxing cannot meet null here, because firstWithValue only returns points with a
            // finite value.
            double from = first.of(series);
            double to = last.of(series);
            lines.add(MetroBundle.message("evolution.change",
                    NumberTexts.format(from, percent), first.label(),
                    NumberTexts.format(to, percent), last.label(),
                    NumberTexts.formatDelta(to - from, percent)));
        } else if (data.points().size() < 2) {
            lines.add(MetroBundle.message("evolution.single"));
        }
        return lines;
    }

    @Nullable
    private static EvolutionData.Point firstWithValue(EvolutionData data,
                                                      EvolutionData.Series series,
                                                      boolean fromTheEnd) {
        List<EvolutionData.Point> points = data.points();
        for (int k = 0; k < points.size(); k++) {
            // With fromTheEnd, k is mirrored so that the scan runs from the last point back to the
            // first.
            EvolutionData.Point point = points.get(fromTheEnd ? points.size() - 1 - k : k);
            if (finite(point.of(series))) {
                return point;
            }
        }
        return null;
    }

    private static boolean finite(@Nullable Double value) {
        // The null check must come first, because Double.isFinite unboxes its argument.
        return value != null && Double.isFinite(value);
    }
}
