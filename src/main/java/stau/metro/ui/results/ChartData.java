/*
 * Holds one chart series, meaning one metric's values per element with the metric's direction, its
 * limits and an optional snapshot flag. ofValues builds a series from a plain name-to-value map
 * with no snapshot. It turns non-finite values into absent ones, counts infinite ones in
 * outOfScale, and assesses each element's severity against the given limits. valued, missingCount
 * and shownNames are recomputed from the elements list on every call.
 */
package stau.metro.ui.results;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import stau.metro.catalog.Direction;
import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;

/// One chart series: a single metric over a set of elements, together
/// with its direction and limits.
public record ChartData(
        @NotNull Metric metric,
        @NotNull Direction direction,
        @NotNull List<Limit> limits,
        /// Whether snapshot values are available to compare against.
        boolean hasSnapshot,
        @NotNull List<ChartElement> elements,
        /// Number of infinite values, which are off the value scale.
        int outOfScale) {

    /// Construction without out-of-scale points.
    public ChartData(@NotNull Metric metric,
                     @NotNull Direction direction,
                     @NotNull List<Limit> limits,
                     boolean hasSnapshot,
                     @NotNull List<ChartElement> elements) {
        // Delegates with outOfScale set to 0.
        this(metric, direction, limits, hasSnapshot, elements, 0);
    }

    public static @NotNull ChartData ofValues(@NotNull Metric metric,
                                              @NotNull List<Limit> limits,
                                              @NotNull Map<String, Double> values) {
        // A metric with no catalog concept gets the NEUTRAL direction.
        MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric);
        List<ChartElement> elements = new ArrayList<>(values.size());
        int outOfScale = 0;
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            // Unboxes the map value, so the map must not hold nulls; a null would throw
            // NullPointerException.
            double raw = entry.getValue();
            boolean valued = Double.isFinite(raw);
            if (Double.isInfinite(raw)) {
                outOfScale++;
            }
            // Example: {a=3.0, b=Infinity, c=NaN} keeps a valued, leaves b and c absent, and ends
            // with outOfScale 1.
            Double value = valued ? raw : null;
            Severity severity = ThresholdResolver.assess(limits, value).severity();
            // No snapshot here, so the previous value is null and its severity is NONE.
            elements.add(new ChartElement(entry.getKey(), value, null, severity, Severity.NONE));
        }
        return new ChartData(metric,
                concept == null ? Direction.NEUTRAL : concept.direction(),
                limits, false, List.copyOf(elements), outOfScale);
    }

    /// Whether the metric aggregates as a ratio.
    public boolean isRatio() {
        return metric.getAggregation() == Aggregation.RATIO;
    }

    /// Element names mapped to their shown names; the first occurrence
    /// of a name wins.
    public @NotNull Map<String, String> shownNames() {
        Map<String, String> names = new HashMap<>();
        for (ChartElement element : elements) {
            names.putIfAbsent(element.name(), element.shownName());
        }
        return names;
    }

    public boolean hasThresholds() {
        return !limits.isEmpty();
    }

    public @NotNull List<ChartElement> valued() {
        // Infinite and NaN values were stored as null, so they are excluded here.
        return elements.stream().filter(e -> e.current() != null).toList();
    }

    /// Elements without a value for the metric, not counting the
    /// out-of-scale ones.
    public int missingCount() {
        // Example: 10 elements, 6 valued and 2 infinite give 2 missing, which are the NaN or
        // absent values.
        return elements.size() - valued().size() - outOfScale;
    }

    public @NotNull Metric metric() {
        return this.metric;
    }

    public @NotNull Direction direction() {
        return this.direction;
    }

    public @NotNull List<Limit> limits() {
        return this.limits;
    }

    public @NotNull List<ChartElement> elements() {
        return this.elements;
    }
}
