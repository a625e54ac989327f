/*
 * Saves and restores the metric table's column layout. The constructor listens to the column model
 * for moves, and rebuilt must be called after every table rebuild: it indexes the columns by the
 * model's column id, listens to each column's width and sets preferred widths from saved values, a
 * measured Elements width or a scaled default. A move saves at once, while width changes are
 * gathered through invokeLater into a single save. Both pass the stored order and widths, the
 * shown ids and widths, a known-column test and the default metric width to ColumnOrder.merge, and
 * store its result in the specification.
 */
package stau.metro.ui.results;

import com.intellij.util.ui.JBUI;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.settings.MetricTableSpecification;

/**
 * Keeps the metric table's column order and widths in {@link MetricTableSpecification}. Column order
 * follows column moves; widths follow every resize. Without a saved width, the Elements column width
 * is measured from the element names.
 */
final class TableColumnLayout implements TableColumnModelListener, PropertyChangeListener {

    /** Number of rows measured for the initial Elements column width. */
    private static final int MEASURED_ROWS = 500;

    /** Minimum width of an element column on first display. */
    private static final int MIN_ELEMENT_WIDTH = 100;
    /** Maximum width of the element column on first display. */
    private static final int MAX_ELEMENT_WIDTH = 500;
    /** Padding added to the measured text and icon. */
    private static final int ELEMENT_PADDING = 5;
    /**
     * Unscaled default width of a metric column with no saved width; save also passes it to merge.
     */
    private static final int METRIC_WIDTH = 100;

    private final JTable table;
    /**
     * Filled by rebuilt in column model order; save reads widths here, so every shown id must have
     * been indexed.
     */
    private final Map<String, TableColumn> columns = new LinkedHashMap<>();
    /**
     * Null until the first rebuilt, and scheduleSave and save do nothing until then.
     */
    private @Nullable MetricTableSpecification specification;
    /**
     * True while a flushSave is queued, which keeps further width events from queueing another.
     */
    private boolean savePending;

    TableColumnLayout(@NotNull JTable table) {
        this.table = table;
        table.getColumnModel().addColumnModelListener(this);
    }

    /**
     * Re-indexes by model identity once the table has been rebuilt, then shapes the result.
     */
    void rebuilt(@NotNull MetricTableSpecification specification) {
        // Resetting the flag makes any flushSave still queued for the previous table do nothing.
        savePending = false;
        this.specification = specification;
        columns.clear();
        MetricTableModel model = model();
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn column = columnModel.getColumn(i);
            columns.put(model.getColumnId(column.getModelIndex()), column);
            // Removing first keeps a column from being registered twice, which would deliver each
            // width event twice.
            column.removePropertyChangeListener(this);
            column.addPropertyChangeListener(this);
        }
        applyWidths();
    }

    /**
     * Defers saving to a later event, so a burst of width changes is saved once.
     */
    private void scheduleSave() {
        if (specification == null || savePending) {
            return;
        }
        savePending = true;
        // The queued flushSave runs after the events already waiting on the event thread, so a
        // burst of width events leads to one save that reads the widths at that time.
        SwingUtilities.invokeLater(this::flushSave);
    }

    private void flushSave() {
        if (savePending) {
            savePending = false;
            save();
        }
    }

    /** Merges the shown columns' order and widths into the specification. */
    private void save() {
        if (specification == null) {
            return;
        }
        List<String> shown = shownIds();
        List<Integer> shownWidths = new ArrayList<>(shown.size());
        for (String id : shown) {
            // Relies on rebuilt having indexed every column that is shown.
            shownWidths.add(columns.get(id).getWidth());
        }
        MetricTableModel model = model();
        ColumnOrder.Layout layout = ColumnOrder.merge(
                specification.getColumnOrder(), specification.getColumnWidths(),
                shown, shownWidths, model::isKnownColumn, JBUI.scale(METRIC_WIDTH));
        specification.setColumns(layout.order(), layout.widths());
    }

    private List<String> shownIds() {
        MetricTableModel model = model();
        List<String> ids = new ArrayList<>(table.getColumnCount());
        for (int column = 0; column < table.getColumnCount(); column++) {
            // Maps each view position to its model index, so the ids follow the order the user
            // sees after moves.
            ids.add(model.getColumnId(table.convertColumnIndexToModel(column)));
        }
        return ids;
    }

    /**
     * The saved width of each column, by column id.
     */
    private Map<String, Integer> savedWidths() {
        // Called only from applyWidths after rebuilt has set the specification.
        List<String> order = specification.getColumnOrder();
        List<Integer> widths = specification.getColumnWidths();
        Map<String, Integer> byId = new HashMap<>();
        // Pairs ids and widths by position and ignores the rest of the longer list; for example,
        // order [a, b, c] with widths [120, 80] gives a=120 and b=80, and c has no saved width.
        for (int i = 0; i < Math.min(order.size(), widths.size()); i++) {
            byId.put(order.get(i), widths.get(i));
        }
        return byId;
    }

    private void applyWidths() {
        Map<String, Integer> saved = savedWidths();
        MetricTableModel model = model();
        int elementColumn = model.getElementColumn();
        // A saved Elements width makes measuring the element names unnecessary.
        boolean elementWidthSaved = saved.containsKey(model.getColumnId(elementColumn));
        // The 0 is never applied, because a saved Elements width takes precedence in the loop.
        int elementWidth = elementWidthSaved ? 0
                : measuredElementWidth(model, elementColumn);
        for (Map.Entry<String, TableColumn> entry : columns.entrySet()) {
            TableColumn column = entry.getValue();
            Integer width = saved.get(entry.getKey());
            if (width != null) {
                column.setPreferredWidth(width);
            } else {
                // A column without a saved width gets the measured width if it is the Elements
                // column, and the scaled default otherwise.
                column.setPreferredWidth(column.getModelIndex() == elementColumn
                        ? elementWidth
                        : JBUI.scale(METRIC_WIDTH));
            }
        }
    }

    /** Width of the widest element name and icon among the first rows, within the element width bounds. */
    private int measuredElementWidth(MetricTableModel model, int elementColumn) {
        // Can be null when the table is not displayable, which is why the finally block checks
        // before disposing.
        Graphics graphics = table.getGraphics();
        try {
            FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
            // Only the first rows are measured, which keeps the cost bounded on large tables.
            int rowCount = Math.min(model.getRowCount(), MEASURED_ROWS);
            int widest = JBUI.scale(MIN_ELEMENT_WIDTH);
            for (int row = 0; row < rowCount; row++) {
                // Element column values are keys, and getElementText gives the displayed name;
                // rows without a name are skipped.
                String key = (String) model.getValueAt(row, elementColumn);
                String name = key == null ? null : model.getElementText(row, key);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                Rectangle2D stringBounds = fontMetrics.getStringBounds(name, graphics);
                Icon icon = model.getElementIcon(row);
                int iconWidth = icon == null ? 0 : icon.getIconWidth();
                widest = Math.max(widest, (int) stringBounds.getWidth() + iconWidth);
            }
            // Starts from the minimum, adds padding and caps the result: at scale 1, a widest name
            // plus icon of 620 gives min(500, 625) = 500, and names all narrower than 100 give
            // 105.
            return Math.min(JBUI.scale(MAX_ELEMENT_WIDTH), widest + JBUI.scale(ELEMENT_PADDING));
        } finally {
            if (graphics != null) {
                graphics.dispose();
            }
        }
    }

    private MetricTableModel model() {
        return (MetricTableModel) table.getModel();
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
        // A move is saved immediately instead of being deferred like width changes.
        save();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only width changes lead to a save; other column properties are ignored.
        if ("width".equalsIgnoreCase(evt.getPropertyName())) {
            scheduleSave();
        }
    }

    /**
     * Adding and removing columns is not tracked here, because columns are indexed only in
     * rebuilt.
     */
    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}
