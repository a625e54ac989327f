/*
 * Registers the compare-with-previous command under its action id and, for a given results view,
 * names the view's own compare action as the one to run.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/**
 * Compare-with-previous for the open results; delegates to the view's own action.
 */
public final class CompareWithPreviousResultsAction extends ResultsViewAction implements DumbAware {

    public CompareWithPreviousResultsAction() {
        super("StauMetro.CompareWithPrevious");
    }

    @Override
    @NotNull
    AnAction targetIn(@NotNull MetricsView view) {
        return view.compareWithPreviousAction();
    }
}
