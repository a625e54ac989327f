/*
 * Differs from UpdateMetricsViewAction only in its label, hint and rerun icon and in show, which
 * passes the finished MetricsRun to the view's updateWithDiff.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.run.MetricsRun;

/**
 * Diff-aware rerun: loads the new run into the result view via {@link MetricsView#updateWithDiff updateWithDiff}.
 */
class UpdateWithDiffAction extends RecalculateAction {

	UpdateWithDiffAction(final MetricsView view, final Project project) {
		// Label and hint are passed as message pointers, so the text is resolved from the bundle
		// when the superclass asks for it.
		super(view, project, MetroBundle.messagePointer("ui.rerun.diff-action"),
				MetroBundle.messagePointer("ui.rerun.diff-hint"), AllIcons.Actions.Rerun);
	}

	@Override
	protected void show(@NotNull final MetricsRun run) {
		view.updateWithDiff(run);
	}
}
