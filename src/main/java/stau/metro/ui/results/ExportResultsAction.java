/*
 * Toolbar action that borrows its behaviour from the current metrics view by running the export
 * action that view supplies.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/**
 * Action that runs the export action of the current {@link MetricsView}.
 */
public final class ExportResultsAction extends ResultsViewAction implements DumbAware {
    public ExportResultsAction() {
        super("StauMetro.ExportResults");
    }

    @NotNull
    @Override
    AnAction targetIn(@NotNull MetricsView view) {
        // The view owns the export logic, and this class looks it up again on each call.
        return view.exportAction();
    }
}
