/*
 * Feeds a JTable one row per shown metric instance: name, abbreviation, the run's minimum and
 * maximum, and a summary of the effective limits. The model keeps the full list and a filtered
 * view. setFilter replaces the view and notifies the table, and the row indexes in getValueAt,
 * rowOf and getMetricInstance all refer to that view. Cells are read-only strings, computed on
 * each request from the instance and the MetricsResult.
 */
package stau.metro.ui.thresholds;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import stau.metro.core.Metric;
import stau.metro.help.ThresholdTexts;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.run.MetricsResult;
import stau.metro.ui.profile.MetricFilter;

/**
 * A table model that only models a list of metrics to be displayed.
 */
public class ThresholdTableModel extends AbstractTableModel {
    /**
     * getColumnName and getValueAt must agree on these indices.
     */
    private static final int NAME_COLUMN = 0;
    private static final int ABBREVIATION_COLUMN = 1;
    private static final int MINIMUM_COLUMN = 2;
    private static final int MAXIMUM_COLUMN = 3;
    /**
     * One past MAXIMUM_COLUMN: column 4 is served by the default branches, as the limits column.
     */
    private static final int COLUMNS = 5;

    /**
     * The list as the caller passed it. setFilter always filters from it, so each filter is
     * independent of the previous one.
     */
    private final List<MetricInstance> all;

    /**
     * The currently shown metrics - a tokenized text filter over all metrics.
     */
    private List<MetricInstance> metrics;
    private final MetricsResult result;

    /**
     * Creates a model with metrics to be shown.
     *
     * @param metrics the initial metrics
     * @param result  shall not be null, it is needed for filling the value columns
     */
    public ThresholdTableModel(List<MetricInstance> metrics, MetricsResult result) {
        this.all = metrics;
        // Both fields start as the same list, so with no filter the view is the full list.
        this.metrics = metrics;
        this.result = result;
    }

    /**
     * Filters the shown metrics by the tokens of the filter text matched against their names; no tokens
     * show all.
     *
     * @param text the filter text
     */
    public void setFilter(String text) {
        List<String> tokens = MetricFilter.tokenize(text);
        // No tokens restores the full list. Otherwise toList builds a new unmodifiable list and
        // leaves all unchanged.
        this.metrics = tokens.isEmpty()
                ? all
                : all.stream()
                        .filter(instance -> MetricFilter.acceptsName(instance.getMetric(), tokens))
                        .toList();
        // Any row may have changed, so a data-changed event makes the table read every row again.
        fireTableDataChanged();
    }

    /**
     * The row of a metric, if shown.
     *
     * @param instance the sought metric instance
     * @return the row, or {@code -1} when filtered out
     */
    public int rowOf(MetricInstance instance) {
        // indexOf uses equals and returns the first match, or -1 when the filter hides the
        // instance.
        return metrics.indexOf(instance);
    }

    /**
     * @return the number of rows, i.e. the number of metrics
     */
    @Override
    public int getRowCount() {
        return metrics.size();
    }

    /**
     * @return the number of columns
     */
    @Override
    public int getColumnCount() {
        return COLUMNS;
    }

    @Override
    public boolean isCellEditable(int rowNum, int columnNum) {
        return false;
    }

    /**
     * @param columnNum the index of the column
     * @return the bundled name of the column
     */
    @Override
    public String getColumnName(int columnNum) {
        return switch (columnNum) {
            case NAME_COLUMN -> MetroBundle.message("ui.thresholds.col-name");
            case ABBREVIATION_COLUMN -> MetroBundle.message("ui.thresholds.col-abbreviation");
            case MINIMUM_COLUMN -> MetroBundle.message("ui.thresholds.col-lower");
            case MAXIMUM_COLUMN -> MetroBundle.message("ui.thresholds.col-upper");
            default -> MetroBundle.message("thresholds.column");
        };
    }

    @Override
    public Class<?> getColumnClass(int columnNum) {
        return String.class;
    }

    /**
     * @param rowNum    the row index (0-based)
     * @param columnNum the column index (0-based)
     * @return the object for this place - metric properties or the effective thresholds
     */
    @Override
    public Object getValueAt(int rowNum, int columnNum) {
        MetricInstance instance = metrics.get(rowNum);
        Metric metric = instance.getMetric();
        return switch (columnNum) {
            case NAME_COLUMN -> metric.getDisplayName();
            case ABBREVIATION_COLUMN -> metric.getAbbreviation();
            // Minimum and maximum come from the whole run for the metric, not from the filtered
            // rows.
            case MINIMUM_COLUMN -> MetricValueFormat.format(metric, result.getMinimumForMetric(metric));
            case MAXIMUM_COLUMN -> MetricValueFormat.format(metric, result.getMaximumForMetric(metric));
            // Column 4, and any higher index, ends here.
            default -> ThresholdTexts.limitsSummary(instance);
        };
    }

    /**
     * @param row the row for which we want to get the metric instance
     * @return metric instance in the row
     */
    public MetricInstance getMetricInstance(int row) {
        // row indexes the filtered view, so after setFilter the same index can name a different
        // instance.
        return metrics.get(row);
    }
}
