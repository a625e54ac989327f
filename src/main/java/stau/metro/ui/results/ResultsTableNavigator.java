/*
 * Selects the row of a measured object in a results table, scrolls it into view and can bring the
 * tab holding the table to the front. select maps the element to a model row and then to a view
 * row, and stops if either lookup fails; selectAndReveal runs it first and switches tabs only when
 * it succeeds.
 */
package stau.metro.ui.results;

import java.awt.Component;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/** Active selection of a measured object: selects the matching table row and reveals the owning panel tab. */
final class ResultsTableNavigator {

    private ResultsTableNavigator() {}

    /** Selects and scrolls to the row for {@code measuredObject}. @return whether the element was present. */
    static boolean select(@NotNull JTable table, @NotNull String measuredObject) {
        if (!(table.getModel() instanceof MetricTableModel model)) return false;
        int modelRow = model.getRowOfMeasuredObject(measuredObject);
        if (modelRow < 0) return false;
        int viewRow = table.convertRowIndexToView(modelRow); // view order may differ from model order
        // A view row of -1 means the row is hidden from the view, for example by a filter, so
        // nothing is selected.
        if (viewRow < 0) return false;
        table.setRowSelectionInterval(viewRow, viewRow);
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
        return true;
    }

    /** Selects the row and makes its owning tab active so the selection is actually visible. */
    static boolean selectAndReveal(@NotNull JTable table, @NotNull String measuredObject) {
        if (!select(table, measuredObject)) return false;
        // A table outside any JTabbedPane is still selected, but no tab is switched.
        JTabbedPane tabbedPane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, table);
        if (tabbedPane != null) tabbedPane.setSelectedComponent(tabOf(tabbedPane, table));
        return true;
    }

    private static @NotNull Component tabOf(@NotNull JTabbedPane tabbedPane, @NotNull JTable table) {
        Component tab = table;
        while (tab.getParent() != tabbedPane) tab = tab.getParent(); // walk up to the tab-level component
        return tab;
    }
}
