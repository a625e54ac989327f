/*
 * Handles mouse input on the results table's cells. A left double click opens the row's element. A
 * popup shows a context menu with a copy action, the acceptance actions for the clicked element
 * when they exist and are available, and the column menu. Before the menu is shown, the
 * right-clicked row is selected unless it already is, so a selection of several rows survives. The
 * clicked column is selected too.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.ui.PopupHandler;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.hotspots.Crossing;
import stau.metro.profile.MetricInstance;

class MetricTableMouseListener extends PopupHandler {
    private final Project project;
    private final ResultsTable table;
    private final @Nullable AcceptanceActions acceptances;

    /**
     * Without acceptance actions, the context menu holds only copying and the column menu.
     */
    MetricTableMouseListener(Project project, ResultsTable table) {
        this(project, table, null);
    }

    MetricTableMouseListener(Project project, ResultsTable table, @Nullable AcceptanceActions acceptances) {
        this.project = project;
        this.table = table;
        this.acceptances = acceptances;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a left double click opens the element
        if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2 || e.isPopupTrigger()) {
            return;
        }

        // Clicking into empty table space does nothing
        int row = table.rowAtPoint(e.getPoint());
        // rowAtPoint gives -1 below the last row, so nothing opens there.
        if (row >= 0) {
            table.open(row, true);
        }
    }

    @Override // PopupHandler
    public void invokePopup(Component component, int x, int y) {
        Point point = new Point(x, y);
        int row = table.rowAtPoint(point);
        int column = table.columnAtPoint(point);
        // A popup outside any cell shows no menu.
        if (row < 0 || column < 0) {
            return;
        }
        // Keep an existing row selection on right click; select the row only when it is not
        // selected yet.
        if (!table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }

        // Select the clicked column as well
        table.setColumnSelectionInterval(column, column);

        ColumnMenu.show(menu(row, column), component, x, y);
    }

    /**
     * The cell context menu: copying, the acceptance actions of the row's element, and after a
     * separator the column menu.
     */
    @NotNull DefaultActionGroup menu(int row, int column) {
        var menu = new DefaultActionGroup();
        menu.add(CopyAction.create(table));
        addAcceptanceItems(menu, row, column);
        menu.addSeparator();
        menu.addAll(ColumnMenu.create(project, table, column));
        return menu;
    }

    /**
     * Adds the acceptance actions for the element of the clicked row, so they sit on the element
     * the click is on.
     */
    private void addAcceptanceItems(DefaultActionGroup menu, int row, int column) {
        // No acceptance items appear when no actions were given, when they are not available, or
        // when the model is not a MetricTableModel.
        if (acceptances == null || !acceptances.isAvailable() || !(table.getModel() instanceof MetricTableModel model)) {
            return;
        }
        String element = model.getMeasuredObjectAtRow(row);
        // A row with no measured object gets no acceptance items.
        if (element == null) {
            return;
        }

        // The clicked column's metric, or every metric on the element column.
        List<MetricInstance> instances = model.isElementColumn(table.convertColumnIndexToModel(column))
            ? Arrays.asList(model.getMetricInstances())
            : List.of(model.getMetricForColumn(table.convertColumnIndexToModel(column)));
        // The crossings are looked up in the model's results for this element and the chosen
        // metrics; the actions then receive both the crossings and the metrics.
        List<Crossing> crossings = AcceptanceActions.crossings(model.getResults(), element, instances);
        List<Metric> metrics = instances.stream().map(MetricInstance::getMetric).toList();

        menu.addSeparator();
        // The separator keeps the acceptance actions apart from copying. They are labeled with the
        // element's display text from the model.
        menu.addAll(acceptances.items(model.getElementText(row, element), element, crossings, metrics));
    }
}
