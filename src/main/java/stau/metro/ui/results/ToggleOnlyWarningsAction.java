/*
 * A filter toggle whose selected state lives only in the MetricsView passed in: the platform polls
 * isSelected to draw the button and calls setSelected on a click, and both just forward to the
 * view.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareToggleAction;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;

/** Filters the metrics table to exceeding metrics only. The state is held by {@link MetricsView}. */
class ToggleOnlyWarningsAction extends DumbAwareToggleAction {

	private final MetricsView view;

	ToggleOnlyWarningsAction(@NotNull final MetricsView view) {
		getTemplatePresentation().setIcon(AllIcons.General.Filter);
		this.view = view;
	}

	@Override
	public void update(@NotNull final AnActionEvent event) {
		super.update(event);
		// Text and description are read from the bundle on every update; the constructor puts only
		// the icon on the template presentation.
		event.getPresentation().setText(MetroBundle.message("ui.only-exceeding.action"));
		event.getPresentation().setDescription(MetroBundle.message("ui.only-exceeding.hint"));
	}

	@Override
	public @NotNull ActionUpdateThread getActionUpdateThread() {
		// Updates run on the event dispatch thread, so isSelected reads the view from there.
		return ActionUpdateThread.EDT;
	}

	@Override
	public boolean isSelected(@NotNull final AnActionEvent event) {
		return view.isShowOnlyWarnings();
	}

	@Override
	public void setSelected(@NotNull final AnActionEvent event, final boolean selected) {
		view.setShowOnlyWarnings(selected);
	}
}
