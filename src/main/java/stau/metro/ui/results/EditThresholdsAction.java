/*
 * Lets the user edit the thresholds of the metrics shown for the selected level and saves them to
 * the current profile. update sets enablement and tooltip from the view's selection and the
 * profile's state. actionPerformed copies the table's metric instances, shows the dialog and, on
 * OK, hands the dialog's result to applyEdits. The profile's instances are changed in place only
 * inside applyEdits.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.ui.profile.MetricsConfigurationDialog;
import stau.metro.ui.thresholds.ThresholdDialog;

/**
 * The <em>Edit Metric Thresholds</em> toolbar action of the metrics view.
 * Disabled while the summary is selected, for prebuilt profiles, and for profiles
 * no longer stored in the repository.
 * Opens the threshold editor for the metrics of the selected level's table and
 * persists the confirmed changes to the current profile.
 */
class EditThresholdsAction extends DumbAwareAction {

	/**
	 * The view is read afresh on every call for its current profile, selected level and table;
	 * none of these are cached here.
	 */
	private final MetricsView view;

	EditThresholdsAction(final MetricsView view) {
		super(MetroBundle.messagePointer("ui.thresholds.edit-action"),
				MetroBundle.messagePointer("ui.thresholds.edit-hint"), AllIcons.General.Settings);
		this.view = view;
	}

	@Override
	@NotNull
	public ActionUpdateThread getActionUpdateThread() {
		// update and actionPerformed both query the view's Swing state, so the platform is asked
		// to run update on the event dispatch thread.
		return ActionUpdateThread.EDT;
	}

	@Override
	public void update(@NotNull final AnActionEvent event) {
		final var presentation = event.getPresentation();
		final var profile = this.view.getCurrentProfile();
		// The checks run in this order, so the summary reason wins over the prebuilt one, and the
		// repository is consulted only for a profile that is not prebuilt.
		if (this.view.isSummarySelected()) {
			disable(presentation, MetroBundle.message("summary.edit.thresholds.disabled"));
		} else if (profile.isPrebuilt()) {
			disable(presentation, MetroBundle.message("edit.thresholds.prebuilt"));
		} else if (!MetricsProfileRepository.getInstance().isStored(profile)) {
			disable(presentation, MetroBundle.message("edit.thresholds.profile.deleted", profile.getName()));
		} else {
			// Enabling also resets the description, since an earlier update may have replaced it
			// with a disabling reason.
			presentation.setEnabled(true);
			presentation.setDescription(MetroBundle.message("ui.thresholds.edit-hint"));
		}
	}

	private static void disable(final Presentation presentation,
								final String reason) {
		presentation.setEnabled(false);
		presentation.setDescription(reason);
	}

	@Override
	public void actionPerformed(@NotNull final AnActionEvent event) {
		final var project = event.getProject();
		final var level = this.view.getSelectedLevel();
		// Without a project or a selected level there is no table to read, so the action does
		// nothing.
		if (project == null || level == null) {
			return;
		}
		// The level's table must use a MetricTableModel; any other model makes this cast throw
		// ClassCastException.
		final var model = (MetricTableModel) this.view.getMetricsDisplay().getTable(level).getModel();
		final var profile = this.view.getCurrentProfile();
		// Work on copies; only changes the user actually confirms are written back.
		final var edited = new ArrayList<MetricInstance>();
		for (final var instance : model.getMetricInstances()) {
			edited.add(new MetricInstance(instance));
		}

		final var dialog = createDialog(project, profile, edited, model);
		// showAndGet blocks until the dialog closes and returns true only for OK; on cancel the
		// profile is untouched because only copies were edited.
		if (dialog.showAndGet()) {
			applyEdits(project, profile, dialog.editedMetrics());
		}
	}

	/**
	 * Creates the threshold dialog for the edited instances; copies of the profile's
	 * other metric instances are passed along together with the table's scope results.
	 */
	ThresholdDialog createDialog(@NotNull final Project project, @NotNull final MetricsProfile profile,
								 @NotNull final List<MetricInstance> edited, @NotNull final MetricTableModel model) {
		// Copies of the profile's instances that are not in the table go to the dialog as context,
		// so nothing done to them reaches the profile.
		final var context = new ArrayList<MetricInstance>();
		for (final var instance : profile.getMetricInstances()) {
			// Membership uses MetricInstance.equals against the copies, so which profile instances
			// count as edited depends on that method.
			if (!edited.contains(instance)) {
				context.add(new MetricInstance(instance));
			}
		}
		return new ThresholdDialog(project, profile.getName(), edited, model.getScopeResults(), context);
	}

	/**
	 * Writes the dialog's edits into the profile and persists it — only for metrics
	 * that still belong to the profile. A failed save rolls the in-memory instances
	 * back to their previous values and shows an error.
	 */
	void applyEdits(@NotNull final Project project, @NotNull final MetricsProfile profile,
					@NotNull final List<MetricInstance> edited) {
		// targets and backups are parallel lists: backups at index i holds the state of targets at
		// index i before this edit.
		final var targets = new ArrayList<MetricInstance>();
		final var backups = new ArrayList<MetricInstance>();
		for (final var instance : edited) {
			// Edits are matched to the profile by metric; a metric the profile no longer has
			// yields null and its edit is dropped.
			final var profileInstance = profile.getMetricInstance(instance.getMetric());
			if (profileInstance != null) {
				targets.add(profileInstance);
				backups.add(new MetricInstance(profileInstance));
				profileInstance.copyFrom(instance);
			}
		}
		try {
			// The profile is persisted even when every edit was dropped.
			MetricsProfileRepository.persistProfile(profile);
		} catch (final IOException exception) {
			// Roll memory back so it matches what was last saved.
			for (int index = 0; index < targets.size(); index++) {
				targets.get(index).copyFrom(backups.get(index));
			}
			Messages.showErrorDialog(project,
				MetricsConfigurationDialog.saveFailureMessage(profile.getName(), exception),
				MetroBundle.message("ui.thresholds.edit-action"));
		}
	}

}
