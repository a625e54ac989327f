/*
 * Offers a chart of how the selected metric changed across runs, gathering the data off the event
 * thread. actionPerformed reads the run, the selected model column and the selected element on the
 * event thread and captures them for a background task. The task asks EvolutionCollector for the
 * data from the project's RunHistory. Back in onSuccess, the ChartsProvider builds the dialog,
 * ShowChartsAction.closeWithResultsTab links it to the results tab, and the dialog is shown. The
 * static isAvailable lets callers check beforehand whether the action makes sense for a column.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;
import stau.metro.run.MetricsRun;
import stau.metro.run.RunHistory;

/**
 * Opens the evolution dialog for the selected metric; the data is collected on a background task.
 */
final class ShowEvolutionAction extends DumbAwareAction {

    private final Project project;
    private final ResultsTable table;
    private final ChartsProvider charts;

    ShowEvolutionAction(@NotNull Project project, @NotNull ResultsTable table, @NotNull ChartsProvider charts) {
        super(MetroBundle.message("evolution.action"));
        this.project = project;
        this.table = table;
        this.charts = charts;
    }

    /**
     * Whether the view can offer the evolution: it needs a run with a timestamp, and either an
     * aggregated metric or a selected element.
     */
    static boolean isAvailable(@NotNull ResultsTable table, int modelColumn) {
        MetricsRun run = table.run();
        // Having no run, or a run without a timestamp, makes the action unavailable whatever the
        // column.
        if (run == null || run.getTimestamp() == null) {
            return false;
        }
        MetricTableModel model = (MetricTableModel) table.getModel();
        Metric metric = model.getMetricForColumn(modelColumn).getMetric();
        // An aggregated metric is offered even with nothing selected; a metric with
        // Aggregation.NONE needs a selected element.
        return metric.getAggregation() != Aggregation.NONE || table.selectedElement() != null;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update code runs on the event thread, where it may read the Swing table.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        MetricsRun run = table.run();
        if (run == null) {
            return;
        }
        MetricTableModel model = (MetricTableModel) table.getModel();
        // The view column is mapped to the model so that reordered columns still resolve to the
        // right metric.
        int modelColumn = table.convertColumnIndexToModel(table.getSelectedColumn());
        // No selected column gives -1, and the element column carries no metric; either one ends
        // the action quietly.
        if (modelColumn < 0 || model.isElementColumn(modelColumn)) {
            return;
        }
        Metric metric = model.getMetricForColumn(modelColumn).getMetric();
        // Read here on the event thread and captured by the task; this may be null when no element
        // is selected.
        String element = table.selectedElement();
        new Task.Backgroundable(project, MetroBundle.message("evolution.progress")) {

            @Nullable
            private EvolutionData data;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Runs in the background; the result waits in the field until onSuccess reads it
                // on the event thread.
                data = EvolutionCollector.collect(RunHistory.getInstance(project), run, metric, element);
            }

            @Override
            public void onSuccess() {
                // A null result leaves nothing to chart, and a project closed in the meantime must
                // not get a dialog.
                if (data == null || project.isDisposed()) {
                    return;
                }
                DialogWrapper dialog = charts.createEvolutionDialog(project, data);
                // The link to the results tab is set up before the dialog is shown.
                ShowChartsAction.closeWithResultsTab(project, table, dialog);
                dialog.show();
            }
        }.queue();
    }
}
