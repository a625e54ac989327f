/*
 * Builds a ChartData for one metric from a list of row elements, their current results and
 * optional snapshot results. For each row it keeps only finite values, counts infinities as out of
 * scale, and places the current and previous values in severity zones using the instance's
 * effective limits. The model overload reads every input from a MetricTableModel at call time and
 * forwards it to the full overload.
 */
package stau.metro.ui.results;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.Direction;
import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.MetricInstance;
import stau.metro.run.ElementNames;
import stau.metro.run.MetricsResult;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;

/// Assembles [ChartData] from table rows and their results. Values are
/// kept only when finite: NaN and infinities count as absent.
final class ChartDataCollector {

    private ChartDataCollector() {
    }

    /// Assembly over a [MetricTableModel]'s current rows for one column.
    static @NotNull ChartData collect(@NotNull MetricTableModel model, int modelColumn) {
        // The rows, results, snapshot and level are all taken from the model at this moment.
        return collect(
                model.rowsNow(),
                model.getResults(),
                model.snapshotResults(),
                model.level(),
                model.getMetricForColumn(modelColumn));
    }

    static @NotNull ChartData collect(@NotNull List<String> rows,
                                      @NotNull MetricsResult results,
                                      @Nullable MetricsResult snapshotResults,
                                      @NotNull MetricLevel level,
                                      @NotNull MetricInstance instance) {
        Metric metric = instance.getMetric();
        MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric);
        // A metric with no catalog concept gets the NEUTRAL direction.
        Direction direction = concept == null ? Direction.NEUTRAL : concept.direction();
        List<Limit> limits = ThresholdResolver.effectiveLimits(instance);
        List<ChartElement> elements = new ArrayList<>(rows.size());
        int outOfScale = 0;
        for (String row : rows) {
            Double raw = results.getValueForMetric(metric, row);
            Double current = finite(raw);
            // previous is null both when there is no snapshot and when the snapshot lacks a finite
            // value for the row.
            Double previous = snapshotResults == null
                    ? null : finite(snapshotResults.getValueForMetric(metric, row));
            // The null check comes first because isInfinite unboxes raw.
            if (raw != null && Double.isInfinite(raw)) {
                // NaN counts as no value; infinities are counted as out of scale.
                outOfScale++;
            }
            // The shown name is kept only where it differs from the element name.
            String shown = ElementNames.of(level, results, snapshotResults, row);
            // Example: a row "Foo" whose shown name is also "Foo" is stored with a null shown
            // name.
            elements.add(new ChartElement(row, current, previous,
                    zone(limits, current), zone(limits, previous),
                    shown.equals(row) ? null : shown));
        }
        // hasSnapshot comes from MetricTableModel.hasSnapshotFor, not from whether any previous
        // value was found.
        return new ChartData(metric, direction, limits,
                MetricTableModel.hasSnapshotFor(results, snapshotResults, metric),
                List.copyOf(elements), outOfScale);
    }

    private static @Nullable Double finite(@Nullable Double value) {
        // Null, NaN and both infinities all map to null.
        return value != null && Double.isFinite(value) ? value : null;
    }

    private static @NotNull Severity zone(@NotNull List<Limit> limits, @Nullable Double value) {
        // A null value is passed through to assess as well, which decides its zone.
        return ThresholdResolver.assess(limits, value).severity();
    }
}
