/*
 * Opens the explanation dialog for the metric of the table's selected column, mapping the view
 * index to the model index so that reordered columns still resolve to the right metric, and
 * creating a new ExplanationDialog on each invocation.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.ui.help.ExplanationDialog;

/**
 * Opens the explanation dialog for the metric of the selected column.
 */
class ShowExplanationAction extends DumbAwareAction {

    private final Project project;
    private final JTable table;

    ShowExplanationAction(final Project project, final JTable table) {
        super(MetroBundle.message("ui.explanation.open-action"));
        this.project = project;
        this.table = table;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update code runs on the event thread, where the table may be read.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        final MetricTableModel tableModel = (MetricTableModel) table.getModel();
        final int modelColumnIndex = table.convertColumnIndexToModel(table.getSelectedColumn());
        ExplanationDialog dialog = new ExplanationDialog(project);
        // The dialog receives the metric itself, looked up through the model, rather than a column
        // index.
        dialog.show(tableModel.getMetricForColumn(modelColumnIndex).getMetric());
    }
}
