/*
 * Draws table header cells as bold text with a fixed tooltip. It also puts an up or down arrow on
 * the right of the column that the shared MetricTableModel currently sorts by.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Bold header cell renderer that draws the sort glyph for the active metric column. */
class HeaderRenderer extends ColoredTableCellRenderer {
    @Nullable private final String toolTipText;
    private final MetricTableModel model;

    HeaderRenderer(@Nullable String toolTipText, MetricTableModel model, int align) {
        this.toolTipText = toolTipText;
        this.model = model;
        setTextAlign(align);
    }

    @Override
    protected void customizeCellRenderer(@NotNull JTable table, @Nullable Object value,
                                         boolean selected, boolean hasFocus, int row, int column) {
        // The tooltip is set on every call because one renderer instance serves all header cells.
        setToolTipText(toolTipText);

        // Show the sort direction on the currently active column.
        int col = column < 0 ? -1 : table.convertColumnIndexToModel(column);
        // The header passes view indexes, so converting to the model index keeps the arrow on the
        // right column after columns are moved. A negative column maps to -1, which never matches
        // a sort column.
        if (col >= 0 && col == model.getSortColumn()) {
            setIcon(model.isAscending() ? AllIcons.General.ArrowUp : AllIcons.General.ArrowDown);
            setIconOnTheRight(true);
        }
        // A null header value renders as empty bold text.
        append(value == null ? "" : value.toString(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    }
}
