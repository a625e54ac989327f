/*
 * Looks up the run recorded just before the displayed one, reads its snapshot off the UI thread,
 * and then redraws the view as a difference against it. The background task keeps the history
 * entry and the reading in its own fields. That way run, on a pooled thread, can hand them to
 * onSuccess, which the platform calls on the UI thread once run finishes without throwing. Missing
 * history, an unreadable snapshot and reading notes are reported as balloons or a dialog.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.run.MetricsRun;
import stau.metro.run.RunHistory;
import stau.metro.run.SnapshotFile;
import stau.metro.run.SnapshotReading;

/**
 * Compares the displayed run with the run recorded before it in the project's history.
 */
final class CompareWithPreviousAction extends DumbAwareAction {
    private final MetricsView view;
    private final Project project;

    CompareWithPreviousAction(@NotNull MetricsView view, @NotNull Project project) {
        super(MetroBundle.messagePointer("ui.history.compare-action"),
              MetroBundle.messagePointer("ui.history.compare-hint"),
              AllIcons.Vcs.History);
        this.view = view;
        this.project = project;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        MetricsRun current = view.getCurrentRun();
        // Both a missing run and a run without a timestamp keep the button disabled.
        e.getPresentation().setEnabled(current != null && current.getTimestamp() != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        MetricsRun current = view.getCurrentRun();
        if (current == null) return;
        new Task.Backgroundable(project, MetroBundle.message("history.read.progress")) {
            // Written by run and read by onSuccess; both stay null when no previous entry exists.
            private @Nullable RunHistory.Entry previous = null;
            private @Nullable SnapshotReading reading = null;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // The file is read here rather than in onSuccess, so disk access never blocks the
                // UI thread.
                previous = RunHistory.getInstance(project).previousOf(current);
                if (previous != null) {
                    reading = SnapshotFile.read(previous.file().toFile());
                }
            }

            @Override
            public void onSuccess() {
                // The project may close while the read runs, and its services must not be used
                // after that.
                if (project.isDisposed()) return;
                if (previous == null || reading == null) {
                    ToolWindowManager.getInstance(project).notifyByBalloon(
                            "StauMetro", MessageType.INFO,
                            MetroBundle.message("history.previous.none"));
                    return;
                }
                MetricsRun before = reading.run();
                if (before == null) {
                    // The previous snapshot could not be decoded.
                    Messages.showErrorDialog(project,
                            DiffSnapshotAction.failureMessage(reading, previous.file().toString()),
                            MetroBundle.message("ui.history.compare-action"));
                    return;
                }
                // The diff is drawn before the notes are shown, so a reading that set content
                // aside still produces a comparison.
                view.reloadAsDiff(before);
                // Report what the reading had to set aside.
                List<String> notes = DiffSnapshotAction.readingMessages(reading);
                if (!notes.isEmpty()) {
                    // Notes are joined with HTML line breaks so each one appears on its own line
                    // in the balloon.
                    ToolWindowManager.getInstance(project).notifyByBalloon(
                            "StauMetro", MessageType.WARNING,
                            String.join("<br>", notes));
                }
            }
        }.queue();
    }
}
