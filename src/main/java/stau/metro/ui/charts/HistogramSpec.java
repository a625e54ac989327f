/*
 * Builds a plot-spec map for a histogram from ChartData and a Binning.Result. Each bin becomes up
 * to four stacked rectangles, one for each severity with a nonzero count, and the bin total can be
 * shown as a label above the bar. Limit rules and the x, count and fill scales are added after
 * that. The tallest bin total, never below 1, sets the count-axis limit and the heights of the
 * count offset and the limit labels. RangeLabels writes the range text for each bar's tooltip, and
 * presentZones with fill builds the fill scale. The shorter overloads default to a linear scale
 * and the full, non-compact form.
 */
package stau.metro.ui.charts;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;

/**
 * The histogram of a metric: bars stacked by the zone of the elements inside, with rules for the
 * limits. In compact form the count labels on the bars and the fill legend are left out.
 */
final class HistogramSpec {
    /**
     * Bottom-to-top stacking order within a bar; a bin with OK=3 and ERROR=2 gives an OK rectangle
     * from 0 to 3 and an ERROR rectangle from 3 to 5.
     */
    private static final List<Severity> STACK = List.of(Severity.OK, Severity.WARNING, Severity.ERROR, Severity.NONE);
    /**
     * The count axis ends at 1.2 times the tallest bin, so the tallest bar stays below the top
     * edge.
     */
    private static final double HEADROOM = 1.2;
    /**
     * The first limit-label height and the spacing between labels, both as fractions of the
     * tallest bin, passed to SpecSupport.limitLines.
     */
    private static final double LABEL_TOP = 1.18;
    private static final double LABEL_STEP = 0.08;
    /**
     * Vertical offset of the count labels as a fraction of the tallest bin; with a tallest bin of
     * 50 the offset is 0.5.
     */
    private static final double COUNT_GAP = 0.01;
    private static final int X_TICKS = 8;

    private HistogramSpec() {
    }

    static @NotNull Map<String, Object> build(@NotNull ChartData data, Binning.@NotNull Result bins) {
        return build(data, bins, ValueScale.LINEAR, false);
    }

    /// `compact` drops the fill legend and the per-bar count labels.
    static @NotNull Map<String, Object> build(@NotNull ChartData data, Binning.@NotNull Result bins, boolean compact) {
        return build(data, bins, ValueScale.LINEAR, compact);
    }

    static @NotNull Map<String, Object> build(@NotNull ChartData data, Binning.@NotNull Result bins,
                                              @NotNull ValueScale valueScale) {
        return build(data, bins, valueScale, false);
    }

    /**
     * The lists below are parallel columns: index i of xmin, xmax, ymin, ymax, zone and tip
     * together describe one rectangle.
     */
    static @NotNull Map<String, Object> build(@NotNull ChartData data, Binning.@NotNull Result bins,
                                              @NotNull ValueScale valueScale, boolean compact) {
        boolean percent = data.isRatio();
        var xmin = SpecSupport.<Object>list();
        var xmax = SpecSupport.<Object>list();
        var ymin = SpecSupport.<Object>list();
        var ymax = SpecSupport.<Object>list();
        var zone = SpecSupport.<Object>list();
        var tip = SpecSupport.<Object>list();
        var countX = SpecSupport.<Object>list();
        var countY = SpecSupport.<Object>list();
        var countLabel = SpecSupport.<Object>list();
        // Starting at 1 keeps the y range and the offsets derived from top positive even when
        // every bin is empty.
        double top = 1;
        var labels = new RangeLabels(data, bins, valueScale);
        for (Binning.Bin bin : bins.bins()) {
            double base = 0;
            for (Severity severity : STACK) {
                int count = bin.count(severity);
                // Zero counts are skipped, so no zero-height rectangle or tooltip is made for a
                // zone that is absent from the bin.
                if (count == 0) continue;
                xmin.add(bin.lower());
                xmax.add(bin.upper());
                ymin.add(base);
                ymax.add(base + count);
                zone.add(severity.name());
                tip.add(tip(labels.label(bin), severity, count, bin.total()));
                base += count;
            }
            // A bin 10–20 with total 7 gets the label "7" at x 15 and y 7; empty bins get no
            // label.
            if (bin.total() > 0) {
                countX.add((bin.lower() + bin.upper()) / 2.0);
                countY.add(bin.total());
                countLabel.add(NumberTexts.formatCount(bin.total()));
            }
            top = Math.max(top, bin.total());
        }
        var layers = SpecSupport.<Object>list(
            SpecSupport.map(
                "geom", "rect",
                "data", SpecSupport.map("xmin", xmin, "xmax", xmax, "ymin", ymin, "ymax", ymax, "zone", zone, "tip", tip),
                "mapping", SpecSupport.map("xmin", "xmin", "xmax", "xmax", "ymin", "ymin", "ymax", "ymax", "fill", "zone"),
                "color", ChartTheme.background(),
                "size", 0.5,
                "tooltips", SpecSupport.tipTooltips()));
        if (!compact) {
            layers.add(SpecSupport.counts(SpecSupport.map("x", countX, "y", countY, "label", countLabel), top * COUNT_GAP));
        }
        double xMin = bins.min();
        double xMax = bins.max();
        // Each limit is passed through the value scale before it is placed among the bins, so on a
        // log scale the rule lands in transformed coordinates.
        layers.addAll(SpecSupport.limitLines(data.limits(),
            limit -> Binning.linePosition(valueScale.apply(limit), bins),
            limit -> ChartTexts.limit(limit, percent), xMin, xMax,
            top * LABEL_TOP, top * LABEL_STEP, Double.NaN));
        var scales = SpecSupport.<Object>list(
            SpecSupport.scale("x", valueScale.axisTitle(data.metric()),
                valueScale.ticks(xMin, xMax, X_TICKS, bins.integral(), percent)),
            SpecSupport.countScale(ChartTexts.elements(data.metric().getLevel()), top * HEADROOM),
            fill(presentZones(data), compact));
        return SpecSupport.plot(layers, scales);
    }

    /**
     * Returns an empty set when the data has no thresholds; otherwise it holds the current zones
     * of the valued elements, cut down to ZoneCounts.ZONES.
     */
    private static Set<Severity> presentZones(ChartData data) {
        var present = EnumSet.noneOf(Severity.class);
        if (data.hasThresholds()) {
            // Only the zones some element actually lands in get a legend entry.
            for (ChartElement element : data.valued()) {
                present.add(element.currentZone());
            }
        }
        present.retainAll(ZoneCounts.ZONES);
        return present;
    }

    private static Map<String, Object> fill(Set<Severity> present, boolean compact) {
        // With no zones present, a single NONE colour is mapped and the legend is hidden.
        if (present.isEmpty()) {
            return SpecSupport.map("aesthetic", "fill", "name", "",
                "values", SpecSupport.list(ChartTheme.zoneHex(Severity.NONE)),
                "limits", SpecSupport.list(Severity.NONE.name()),
                "guide", "none");
        }
        // Every zone keeps its colour; the legend lists only the present ones.
        var hues = SpecSupport.<Object>list();
        var limits = SpecSupport.<Object>list();
        var breaks = SpecSupport.<Object>list();
        var labels = SpecSupport.<Object>list();
        // breaks and labels are filled in the same pass, so they stay aligned entry by entry.
        for (Severity severity : ZoneCounts.ZONES) {
            hues.add(ChartTheme.zoneHex(severity));
            limits.add(severity.name());
            if (present.contains(severity)) {
                breaks.add(severity.name());
                labels.add(ChartTexts.zone(severity));
            }
        }
        var scale = SpecSupport.map("aesthetic", "fill", "name", "",
            "values", hues, "limits", limits, "breaks", breaks, "labels", labels);
        if (compact) {
            // Compact charts draw no legend.
            scale.put("guide", "none");
        }
        return scale;
    }

    /**
     * A NONE segment gets the shorter tooltip without a zone name or segment count; every other
     * segment names its zone and shows its own count next to the bin total.
     */
    private static String tip(String range, Severity zone, int count, int binTotal) {
        String total = NumberTexts.formatCount(binTotal);
        return zone == Severity.NONE
            ? MetroBundle.message("charts.histogram.tip", range, total)
            : MetroBundle.message("charts.histogram.tip.zone", range, total, ChartTexts.zone(zone),
            NumberTexts.formatCount(count));
    }

    /// Range labels for the bins, clipped to the range of the data. Integer bins are written as
    /// whole-number ranges, a unit bin as its single value; on a log scale the bin edges are
    /// converted back to values first.
    private static final class RangeLabels {
        private final Binning.Result bins;
        private final boolean percent;
        private final boolean closedAbove;
        private final double min;
        private final double max;
        private final ValueScale valueScale;

        RangeLabels(ChartData data, Binning.Result bins, ValueScale valueScale) {
            this.bins = bins;
            this.valueScale = valueScale;
            percent = data.isRatio();
            closedAbove = Binning.closedAbove(data.limits());
            // Ratios are clipped below at 0; for other metrics the data minimum is used, or 0 when
            // no element has a value.
            min = percent
                ? 0
                : data.valued().stream().mapToDouble(ChartElement::current).min().orElse(0);
            double dataMax = data.valued().stream().mapToDouble(ChartElement::current).max().orElse(0);
            // Ratios reach at least 1 (100 %); other metrics stop at the data maximum.
            max = percent ? Math.max(1, dataMax) : dataMax;
        }

        /**
         * Log scales go to logLabel, and unit bins are labelled with their midpoint. Otherwise the
         * edges are adjusted for integer bins and clipped to the data range in the first and last
         * bin, and the bin width is passed to every format call.
         */
        String label(Binning.Bin bin) {
            if (valueScale.isLog()) {
                return logLabel(bin);
            }
            double width = bin.upper() - bin.lower();
            if (bins.unitBins()) {
                return NumberTexts.format((bin.lower() + bin.upper()) / 2.0, percent);
            }
            double lower = bin.lower();
            double upper = bin.upper();
            // Integer bins cover whole values: drop the edge value that belongs to the neighbouring bin.
            if (bins.integral() && Binning.isWhole(lower) && Binning.isWhole(upper)) {
                // With integer bins 10–20: closed above gives "11–20", otherwise "10–19".
                if (closedAbove) lower = lower + 1;
                else upper = upper - 1;
            }
            // A first bin 0–10 whose data minimum is 3 is labelled "3–10".
            if (bin == bins.bins().getFirst()) lower = Math.max(lower, min);
            if (bin == bins.bins().getLast()) upper = Math.min(upper, max);
            // When clipping or the integer adjustment collapses the range, as in bin 5–6 becoming
            // 5–5, a single value is printed.
            if (lower >= upper) {
                return NumberTexts.format(lower, percent, width);
            }
            return NumberTexts.format(lower, percent, width) + "\u2013" + NumberTexts.format(upper, percent, width);
        }

        /**
         * Edges are turned back into values through valueScale.value, clipped to the data range,
         * floored at 0, and always formatted without percent.
         */
        private String logLabel(Binning.Bin bin) {
            double lower = valueScale.value(bin.lower());
            double upper = valueScale.value(bin.upper());
            if (bin == bins.bins().getFirst()) lower = Math.max(lower, min);
            if (bin == bins.bins().getLast()) upper = Math.min(upper, max);
            lower = Math.max(lower, 0);
            return lower >= upper
                ? NumberTexts.format(lower, false)
                : NumberTexts.format(lower, false) + "\u2013" + NumberTexts.format(upper, false);
        }
    }
}
