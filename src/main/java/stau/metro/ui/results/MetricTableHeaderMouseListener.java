/*
 * Sorts the results table when a column header is left-clicked and shows the column menu on a
 * header popup. Repeated clicks on the column that is already sorted flip the direction. A first
 * click uses the direction the model prefers for that column. Sorting state lives in model column
 * indices, so the view index of the header click is converted before it is compared.
 */
package stau.metro.ui.results;

import com.intellij.openapi.project.Project;
import com.intellij.ui.PopupHandler;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

class MetricTableHeaderMouseListener extends PopupHandler {
    private final Project project;
    private final JTable table;

    MetricTableHeaderMouseListener(Project project, JTable table) {
        this.project = project;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only left clicks sort
        if (e.getButton() != MouseEvent.BUTTON1 || e.isPopupTrigger()) {
            return;
        }

        // Returns -1 for a click to the right of the last column, which is ignored below.
        int column = table.getColumnModel().getColumnIndexAtX(e.getX());
        if (column < 0) {
            return;
        }

        // Try to invert the sort order if the same table header is clicked successively
        MetricTableModel model = (MetricTableModel) table.getModel();
        int modelColumn = table.convertColumnIndexToModel(column);
        // Compares model indices because the sort column is kept in the model, while the click
        // gives a view index that changes when columns are moved.
        boolean sortedByColumn = model.getSortColumn() == modelColumn;
        ColumnMenu.sort(table, column, sortedByColumn ? !model.isAscending() : model.sortsAscendingFirst(modelColumn));
    }

    @Override // PopupHandler
    public void invokePopup(Component component, int x, int y) {
        JTableHeader header = table.getTableHeader();
        int column = header.columnAtPoint(new Point(x, y));
        if (column < 0) {
            return;
        }

        // Select the clicked column
        table.setColumnSelectionInterval(column, column);

        ColumnMenu.show(ColumnMenu.create(project, table, column), component, x, y);
    }
}
