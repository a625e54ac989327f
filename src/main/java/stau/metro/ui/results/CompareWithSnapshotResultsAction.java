/*
 * Pairs the snapshot comparison action id with the view's diffSnapshotAction, so this command runs
 * the same action object the view provides.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/** The snapshot-file comparison offered from inside open results. */
public final class CompareWithSnapshotResultsAction extends ResultsViewAction implements DumbAware {

    public CompareWithSnapshotResultsAction() {
        super("StauMetro.CompareWithSnapshot");
    }

    @Override
    @NotNull
    AnAction targetIn(@NotNull MetricsView view) {
        return view.diffSnapshotAction();
    }
}
