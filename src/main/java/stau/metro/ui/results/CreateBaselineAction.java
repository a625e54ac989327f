/*
 * Toolbar action that turns the results shown in the metrics view into the project baseline. It
 * passes the view's current run and profile to the project's ProjectBaseline service and reports
 * in a balloon how many entries were stored. Both update and actionPerformed read the same view
 * state. actionPerformed checks the run, profile and availability again because the view can
 * change after the toolbar last refreshed.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

import stau.metro.baseline.ProjectBaseline;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;

/**
 * The «Save as baseline» action of the metrics results toolbar: stores the accepted measured values of the
 * current run as the {@linkplain ProjectBaseline project baseline}.
 * <p>
 * Enabled once a run and profile exist, the baseline is available and no background calculation is running.
 * On completion it posts an info notification.
 */
class CreateBaselineAction extends DumbAwareAction {

    private final MetricsView view;
    private final Project project;

    CreateBaselineAction(final @NotNull MetricsView view, final @NotNull Project project) {
        super(
                MetroBundle.messagePointer("baseline.create.action"),
                MetroBundle.messagePointer("baseline.create.hint"),
                AllIcons.Actions.Checked);
        this.view = view;
        this.project = project;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update reads live view state and not data carried by the event, so it is kept on the
        // event dispatch thread.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void update(final @NotNull AnActionEvent event) {
        // Disabled whenever the view reports a calculation in progress, even when a run and
        // profile are already present.
        event.getPresentation().setEnabled(ProjectBaseline.isAvailable(project)
                && view.getCurrentRun() != null
                && view.getCurrentProfile() != null
                && !view.isCalculating());
    }

    @Override
    public void actionPerformed(final @NotNull AnActionEvent event) {
        final MetricsRun run = view.getCurrentRun();
        final MetricsProfile profile = view.getCurrentProfile();
        if ((run != null) && (profile != null) && ProjectBaseline.isAvailable(project)) {
            // createFrom returns the number of values it stored; that count is formatted and shown
            // together with the fixed baseline file name.
            final int added = ProjectBaseline.getInstance(project).createFrom(run, profile);
            ToolWindowManager.getInstance(project).notifyByBalloon(
                    "StauMetro", MessageType.INFO,
                    MetroBundle.message("baseline.created",
                            NumberTexts.formatCount(added), "stau-metro-baseline.xml"));
        }
    }

}
