/*
 * Supplies RecalculateAction with the plain rerun label, hint and refresh icon, and overrides show
 * so a finished MetricsRun goes to the view's update rather than updateWithDiff.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.run.MetricsRun;

/**
 * Reruns the metrics and loads the new run into the result view via {@link MetricsView#update update}.
 */
class UpdateMetricsViewAction extends RecalculateAction {

	UpdateMetricsViewAction(final MetricsView view, final Project project) {
		super(view, project, MetroBundle.messagePointer("ui.rerun.plain-action"),
				MetroBundle.messagePointer("ui.rerun.plain-hint"), AllIcons.Actions.Refresh);
	}

	@Override
	protected void show(@NotNull final MetricsRun run) {
		view.update(run);
	}
}
