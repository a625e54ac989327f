/*
 * Provides a base for toolbar actions that forward to an action of the MetricsView selected in the
 * event's project. On every update the base sets the text and description from bundle keys built
 * from the id, enables the action only while a view is selected, and then lets the target action
 * update the same event. actionPerformed looks up the selected view again and runs the target, so
 * the view is never cached between calls.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;

/**
 * Base for metrics-view actions that delegate to an action of the currently selected {@link MetricsView}.
 * <p>
 * The subclass only names its action id and its target in the given view. This base class sets text and
 * description from the bundle, enables the action only while a view is selected, and delegates update and
 * execution to the target action.
 */
public abstract class ResultsViewAction extends AnAction {

    /**
     * Builds the bundle keys "action.<id>.text" and "action.<id>.description".
     */
    private final String id;

    ResultsViewAction(@NonNls @NotNull String id) {
        this.id = id;
    }

    /** @return the action to delegate to in {@code view}. */
    abstract @NotNull AnAction targetIn(@NotNull MetricsView view);

    @Override
    public void update(@NotNull AnActionEvent e) {
        Presentation own = e.getPresentation();
        own.setText(MetroBundle.message("action." + id + ".text"));
        own.setDescription(MetroBundle.message("action." + id + ".description"));

        // Text is set before the view check, so a disabled action still shows its label; the
        // target's own update runs afterwards and can change the presentation again.
        MetricsView view = selectedView(e);
        own.setEnabled(view != null);
        if (view != null) {
            ActionUtil.updateAction(targetIn(view), e);
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        MetricsView view = selectedView(e);
        // A view that closed between update and perform makes this call do nothing.
        if (view != null) {
            ActionUtil.performAction(targetIn(view), e);
        }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT; // reads the selected context straight from Swing components
    }

    // The selected MetricsView of the event's project, or null without an open project.
    private static @Nullable MetricsView selectedView(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // A disposed project is treated as having no selected view.
        return project == null || project.isDisposed() ? null : MetricsView.selectedIn(project);
    }
}
