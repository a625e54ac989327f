/*
 * Shows metric results in a table that keeps the user's selection when the model changes, and adds
 * per-cell tooltips, speed-search text and navigation. A selection listener records the selected
 * rows as element names, plus the lead element. tableChanged blocks that listener while the
 * superclass rebuilds the view, then reselectObjects matches the remembered names against the new
 * rows. The structure listener runs only after a full structure change. Renderers, tooltips and
 * navigation all read from the MetricTableModel, and each method returns null or empty text for
 * any other model.
 */
package stau.metro.ui.results;

import com.intellij.openapi.util.Pair;
import com.intellij.pom.Navigatable;
import com.intellij.ui.Cell;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.help.MetricHelpRenderer;
import stau.metro.help.ThresholdTexts;
import stau.metro.profile.MetricInstance;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.ThresholdResolver;

/** The metric results table - renderers, tooltips, selection kept across model changes, and navigation. */
final class ResultsTable extends NavigatableTable {

    /**
     * Run by tableChanged after a full structure change, and set through setStructureListener.
     */
    private @Nullable Runnable structureListener = null;
    /** The element names selected by the user - element names survive a model change, view rows do not. */
    private List<String> selectedObjects = List.of();
    /** The lead (anchor) element of {@link #selectedObjects} - see {@link #selectedElement()}. */
    private @Nullable String leadObject = null;
    /** Guards {@link #selectedObjects} against the transient clear-then-restore selection cycle a model change causes. */
    private boolean refreshing = false;
    /**
     * Starts as a supplier that returns null, so run() gives null until setRunSource is called.
     */
    private @NotNull Supplier<@Nullable MetricsRun> runSource = () -> null;

    /**
     * The listener keeps names rather than row indices, dropping rows that have no element name;
     * the lead is kept only while its anchor row is still selected, so a deselected anchor leaves
     * leadObject null.
     */
    ResultsTable() {
        getSelectionModel().addListSelectionListener(e -> {
            if (refreshing) return;
            TableModel model = getModel();
            if (model instanceof MetricTableModel metricModel) {
                selectedObjects = Arrays.stream(getSelectedRows())
                        .mapToObj(metricModel::getMeasuredObjectAtRow)
                        .filter(Objects::nonNull)
                        .toList();
                int anchor = getSelectionModel().getLeadSelectionIndex();
                leadObject = anchor >= 0 && isRowSelected(anchor)
                        ? metricModel.getMeasuredObjectAtRow(anchor) : null;
            }
        });
    }

    /** The run navigation should resolve against. */
    void setRunSource(@NotNull Supplier<@Nullable MetricsRun> runSource) {
        this.runSource = runSource;
    }

    /** @return the run to resolve navigation against. */
    @Nullable MetricsRun run() {
        return runSource.get();
    }

    /** @return the element to act on - the user's lead selection, falling back to the first selected row. */
    @Nullable String selectedElement() {
        // A model other than MetricTableModel has no element names, so there is nothing to act on.
        TableModel model = getModel();
        if (!(model instanceof MetricTableModel metricModel)) return null;
        int anchor = getSelectionModel().getLeadSelectionIndex();
        String lead = anchor >= 0 && isRowSelected(anchor)
                ? metricModel.getMeasuredObjectAtRow(anchor) : null;
        // With no usable lead row, the first selected row is used instead.
        return lead != null ? lead : metricModel.getMeasuredObjectAtRow(getSelectedRow());
    }

    /** Invoked after a full structure change of the model. */
    void setStructureListener(@Nullable Runnable listener) {
        structureListener = listener;
    }

    @Override
    public void tableChanged(TableModelEvent event) {
        // The superclass update clears the selection, so the remembered elements are re-selected around it.
        refreshing = true;
        try {
            restoreSelection(() -> {
                super.tableChanged(event);
                reselectObjects();
            });
        } finally {
            refreshing = false;
        }

        // Only a full structure change (first row -1) notifies the structure listener.
        if ((event == null || event.getFirstRow() == TableModelEvent.HEADER_ROW) && structureListener != null) {
            // A row-level update never reaches this listener.
            structureListener.run();
        }
    }

    /** Re-selects the remembered elements after the model changed. */
    private void reselectObjects() {
        TableModel model = getModel();
        // With nothing remembered, the selection is left as the superclass update left it.
        if (!(model instanceof MetricTableModel metricModel) || selectedObjects == null || selectedObjects.isEmpty()) {
            return;
        }
        // A set gives a constant-time check per row, and duplicate names collapse into one.
        Set<String> wanted = new HashSet<>(selectedObjects);
        int rowCount = metricModel.getElementRowCount();
        boolean[] select = new boolean[rowCount];
        int anchorRow = -1;
        // Marks every row whose element was remembered and finds the row of the lead element; if a
        // name appears on several rows, the last match becomes the anchor.
        for (int row = 0; row < rowCount; row++) {
            String object = metricModel.getMeasuredObjectAtRow(row);
            if (object != null && wanted.contains(object)) {
                select[row] = true;
                if (object.equals(leadObject)) anchorRow = row;
            }
        }
        ListSelectionModel selection = getSelectionModel();
        // Adjusting mode groups the interval additions into a single final selection change for
        // listeners.
        selection.setValueIsAdjusting(true);
        try {
            int row = 0;
            // Adds each run of consecutive marked rows as one interval; for example, marks on rows
            // 1, 2 and 4 give the intervals [1,2] and [4,4], rather than three single-row calls.
            while (row < rowCount) {
                if (!select[row]) { row++; continue; }
                int start = row;
                while (row < rowCount && select[row]) row++;
                selection.addSelectionInterval(start, row - 1);
            }
            // addSelectionInterval moves the anchor to the added range, so the anchor is re-planted last
            // to restore the lead-selection head that shift+click extends from.
            if (anchorRow >= 0) selection.addSelectionInterval(anchorRow, anchorRow);
        } finally {
            selection.setValueIsAdjusting(false);
        }
    }

    /** Installs a cell renderer and a tooltip-bearing header for every column of the current model. */
    void installRenderers() {
        // Precondition: the current model must be a MetricTableModel, or the cast throws
        // ClassCastException.
        MetricTableModel model = (MetricTableModel) getModel();
        TableColumnModel columnModel = getColumnModel();
        for (int index = 0; index < model.getColumnCount(); index++) {
            TableColumn column = columnModel.getColumn(index);
            if (model.isElementColumn(index)) {
                column.setCellRenderer(new MetricCellRenderer(null));
                column.setHeaderRenderer(new HeaderRenderer(null, model, SwingConstants.LEFT));
            } else {
                // Each metric column gets a renderer bound to its MetricInstance, and a header
                // whose tooltip comes from MetricHelpRenderer.
                MetricInstance metric = model.getMetricForColumn(index);
                column.setCellRenderer(new MetricCellRenderer(metric));
                column.setHeaderRenderer(new HeaderRenderer(
                        MetricHelpRenderer.headerTooltip(metric), model, SwingConstants.RIGHT));
            }
        }
    }

    /** Speed search matches only the displayed text of the element column. */
    @NotNull String speedSearchText(@Nullable Object value, @NotNull Cell cell) {
        // Negative cell coordinates, metric columns and other models all give empty text, so speed
        // search matches only element names.
        if (getModel() instanceof MetricTableModel model && cell.row >= 0 && cell.column >= 0
                && model.isElementColumn(convertColumnIndexToModel(cell.column))) {
            // The column check uses the model index, but the element text is looked up by the
            // cell's row.
            return value instanceof String name ? model.getElementText(cell.row, name) : "";
        }
        return "";
    }

    /** Element cells expose their element text, numeric cells their formatted value. */
    @Override
    protected @NotNull String cellText(int row, int viewColumn) {
        // Element columns give the element text for the cell's name; metric columns give the value
        // formatted by MetricCellRenderer.valueText; other models use the superclass text.
        if (getModel() instanceof MetricTableModel model) {
            int modelColumn = convertColumnIndexToModel(viewColumn);
            Object value = getValueAt(row, viewColumn);
            if (model.isElementColumn(modelColumn)) {
                return value instanceof String text ? model.getElementText(row, text) : "";
            }
            MetricInstance metric = model.getMetricForColumn(modelColumn);
            return MetricCellRenderer.valueText(metric.getMetric(), value, false);
        }
        return super.cellText(row, viewColumn);
    }

    @Override
    protected @Nullable Supplier<@Nullable Navigatable> locate(int modelRow) {
        // A row with no element name yields no navigation target.
        if (getModel() instanceof MetricTableModel model) {
            String element = model.getMeasuredObjectAtRow(modelRow);
            return element == null ? null : elementOf(model.getResults(), element);
        }
        return null;
    }

    @Override
    public @Nullable String getToolTipText(@NotNull MouseEvent event) {
        // A metric cell's tooltip takes priority; element cells and points outside any cell fall
        // back to the superclass tooltip.
        Point point = event.getPoint();
        String tooltip = cellTooltip(rowAtPoint(point), columnAtPoint(point));
        return tooltip != null ? tooltip : super.getToolTipText(event);
    }

    /** @return the previous-run delta plus a threshold assessment for a metric cell, or null for element cells. */
    @Nullable @Nls String cellTooltip(int row, int column) {
        // A point outside the table gives -1 for its row or column, so it has no cell tooltip.
        if (row < 0 || column < 0) return null;
        TableModel model = getModel();
        if (!(model instanceof MetricTableModel metricModel) || metricModel.isElementColumn(convertColumnIndexToModel(column))) {
            return null;
        }
        Object value = getValueAt(row, column);
        MetricInstance metric = metricModel.getMetricForColumn(convertColumnIndexToModel(column));
        String diff = MetricCellRenderer.diffText(metric.getMetric(), value, false);
        Object base = value instanceof Pair<?, ?> pair ? pair.getFirst() : value; // unwrap the diff decoration
        // A threshold assessment is made only when the unwrapped value is a Double; any other
        // value yields no assessment.
        String assessment = base instanceof Double d
                ? ThresholdTexts.cellTooltip(metric.getMetric(), d, ThresholdResolver.assess(metric, d))
                : null;
        // Joins both parts with ". ", for example "d" and "a" give "d. a"; if only one exists it
        // is returned alone, and if neither exists the result is null.
        return diff == null ? assessment : assessment == null ? diff : diff + ". " + assessment;
    }
}
