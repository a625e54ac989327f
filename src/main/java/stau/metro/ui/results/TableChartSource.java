/*
 * Supplies chart data for the metric columns of a results table. The constructor takes its rows,
 * results, snapshot results and level from the model and picks the metrics to chart, in column
 * order. After that, data builds each metric's chart from those captured values through
 * ChartDataCollector on first request and returns the stored result on later requests.
 */
package stau.metro.ui.results;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.MetricInstance;
import stau.metro.run.MetricsResult;

/**
 * Chart data for the metrics collected in a table. The table's model is read only in the constructor;
 * {@link #data} collects from the captured rows and results and caches them per metric.
 */
final class TableChartSource implements ChartSource {

    private final List<String> rows;
    private final MetricsResult results;
    @Nullable
    private final MetricsResult snapshotResults;
    private final MetricLevel level;
    /**
     * Insertion order follows the columns left to right, which is the order metrics() reports.
     */
    private final Map<Metric, MetricInstance> instances = new LinkedHashMap<>();
    /**
     * Filled lazily by data, holding one entry per metric that has been asked for.
     */
    private final Map<Metric, ChartData> collected = new HashMap<>();
    private final Metric initial;

    TableChartSource(@NotNull MetricTableModel model, int initialColumn,
                     @NotNull BiPredicate<Metric, Boolean> hasCharts) {
        rows = model.rowsNow();
        results = model.getResults();
        snapshotResults = model.snapshotResults();
        level = model.level();
        initial = model.getMetricForColumn(initialColumn).getMetric();
        for (int column = 0; column < model.getColumnCount(); column++) {
            if (model.isElementColumn(column)) {
                continue;
            }
            MetricInstance instance = model.getMetricForColumn(column);
            Metric metric = instance.getMetric();
            // The clicked column is always charted; other columns only when hasCharts accepts them,
            // given whether the table holds a snapshot for the metric.
            if (metric.equals(initial) || hasCharts.test(metric, MetricTableModel.hasSnapshotFor(results, snapshotResults, metric))) {
                // When one metric appears in several columns, the first column's instance is kept.
                instances.putIfAbsent(metric, instance);
            }
        }
    }

    @Override
    public @NotNull List<Metric> metrics() {
        // Callers get an unmodifiable copy, so they cannot add or remove charted metrics.
        return List.copyOf(instances.keySet());
    }

    @Override
    public @NotNull Metric initial() {
        return initial;
    }

    @Override
    public @NotNull ChartData data(@NotNull Metric metric) {
        MetricInstance instance = instances.get(metric);
        if (instance == null) {
            // Only metrics returned by metrics() are accepted.
            throw new IllegalArgumentException("The table has no charts for " + metric.getId());
        }
        // Each metric is collected once; later calls return the same ChartData.
        return collected.computeIfAbsent(metric,
                key -> ChartDataCollector.collect(rows, results, snapshotResults, level, instance));
    }
}
