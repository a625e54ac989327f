/*
 * Opens the chart dialog for the table's selected metric column and ties the dialog to the results
 * tab it came from. actionPerformed builds a chart source from the model and column, a callback
 * that brings the tool window to that tab and selects a row, and a lookup from element names to
 * PSI pointers. Before the dialog is shown, a content listener is registered that closes it when
 * its results tab is removed. The listener is removed again when the dialog is disposed. Both
 * navigate and closeWithResultsTab find that tab by checking which content contains the table.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;

/** Opens the chart dialog for one metric column. */
class ShowChartsAction extends DumbAwareAction {

    private final @NotNull Project project;
    private final @NotNull JTable table;
    private final @NotNull ChartsProvider charts;

    ShowChartsAction(@NotNull Project project, @NotNull JTable table, @NotNull ChartsProvider charts) {
        super(MetroBundle.message("charts.action"));
        this.project = project;
        this.table = table;
        this.charts = charts;
    }

    /** @return whether the metric under {@code modelColumn} has anything to visualize. */
    static boolean isAvailable(@NotNull ChartsProvider charts, @NotNull MetricTableModel model, int modelColumn) {
        // The snapshot flag lets the provider decide whether there is data to chart for this
        // metric.
        Metric metric = model.getMetricForColumn(modelColumn).getMetric();
        return charts.hasCharts(metric, model.hasSnapshotFor(metric));
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT; // reads selected table model from UI.
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Precondition: the table's model is a MetricTableModel, or the cast throws
        // ClassCastException.
        MetricTableModel model = (MetricTableModel) table.getModel();
        int modelColumn = table.convertColumnIndexToModel(table.getSelectedColumn());
        ChartSource source = new TableChartSource(model, modelColumn, charts::hasCharts);

        DialogWrapper dialog = charts.createDialog(
                project, source, element -> navigate(project, table, element), pointersOf(model));
        // Registered before the dialog is shown, so closing the tab while the dialog is open also
        // closes the dialog.
        closeWithResultsTab(project, table, dialog);
        dialog.show();
    }

    /** Maps Metro's element names to their PSI pointers - null when unknown. */
    static @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointersOf(@NotNull MetricTableModel model) {
        return model.getResults()::getElementPointerForMeasuredObject;
    }

    /** Brings the Metro tool window to the results tab showing {@code table} and selects {@code element}'s row. */
    static boolean navigate(@NotNull Project project, @NotNull JTable table, @NotNull String element) {
        // Returns false, without activating anything, if the tool window is missing or no tab
        // contains the table.
        ToolWindow toolWindow = resultsToolWindow(project);
        Content content = toolWindow == null ? null : resultsTabOf(toolWindow, table);
        if (content == null) return false;

        toolWindow.activate(null);
        toolWindow.getContentManager().setSelectedContent(content, true);
        return ResultsTableNavigator.selectAndReveal(table, element);
    }

    /** Closes the charts dialog when the results tab it was opened from is closed. */
    static void closeWithResultsTab(@NotNull Project project, @NotNull JTable table, @NotNull DialogWrapper dialog) {
        ToolWindow toolWindow = resultsToolWindow(project);
        Content content = toolWindow == null ? null : resultsTabOf(toolWindow, table);
        if (content == null) return;

        ContentManager contentManager = toolWindow.getContentManager();
        ContentManagerListener listener = new ContentManagerListener() {
            @Override
            public void contentRemoved(@NotNull ContentManagerEvent event) {
                // Compares content by identity, so removing any other tab leaves the dialog open.
                if (event.getContent() == content) dialog.close(DialogWrapper.CANCEL_EXIT_CODE);
            }
        };
        contentManager.addContentManagerListener(listener);
        // Removing the listener when the dialog is disposed stops the content manager from holding
        // on to a closed dialog.
        Disposer.register(dialog.getDisposable(), () -> contentManager.removeContentManagerListener(listener));
    }

    private static @Nullable ToolWindow resultsToolWindow(@NotNull Project project) {
        return ToolWindowManager.getInstance(project)
                .getToolWindow("StauMetro");
    }

    private static @Nullable Content resultsTabOf(@NotNull ToolWindow toolWindow, @NotNull JTable table) {
        for (Content content : toolWindow.getContentManager().getContents()) {
            // Returns the first content whose component contains the table at any depth.
            if (SwingUtilities.isDescendingFrom(table, content.getComponent())) return content;
        }
        return null;
    }
}
