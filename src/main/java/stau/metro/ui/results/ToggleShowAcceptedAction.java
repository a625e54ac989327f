/*
 * A toggle for including results the baseline has accepted, keeping no flag of its own: isSelected
 * and setSelected forward to the MetricsView it was constructed with, so the view stays the single
 * owner.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareToggleAction;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;

/**
 * Toggles whether baseline-accepted results are shown. The state is held by {@link MetricsView}.
 */
class ToggleShowAcceptedAction extends DumbAwareToggleAction {

	private final MetricsView view;

	ToggleShowAcceptedAction(@NotNull final MetricsView view) {
		getTemplatePresentation().setIcon(AllIcons.Actions.Show);
		this.view = view;
	}

	@Override
	public void update(@NotNull final AnActionEvent event) {
		super.update(event);
		// Label and hint are looked up in the bundle on each update, while the template
		// presentation gets only the icon.
		event.getPresentation().setText(MetroBundle.message("baseline.show-accepted.action"));
		event.getPresentation().setDescription(MetroBundle.message("baseline.show-accepted.hint"));
	}

	@Override
	public @NotNull ActionUpdateThread getActionUpdateThread() {
		// The platform then calls update and isSelected on the event dispatch thread, where the
		// view's flag is read.
		return ActionUpdateThread.EDT;
	}

	@Override
	public boolean isSelected(@NotNull final AnActionEvent event) {
		return view.isShowAccepted();
	}

	@Override
	public void setSelected(@NotNull final AnActionEvent event, final boolean selected) {
		view.setShowAccepted(selected);
	}
}
