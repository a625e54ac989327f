/*
 * Saves the view's current run to a snapshot file the user chooses. actionPerformed captures the
 * run, asks for a target and forces the snapshot extension, all on the event dispatch thread. It
 * then queues a background task that writes the file. The task records an IOException in a field
 * instead of throwing, and onSuccess, which runs once the background part has finished, uses that
 * field to log and show the error.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.run.MetricsRun;
import stau.metro.run.SnapshotFile;

/**
 * The «Save snapshot» action of the metrics results toolbar: stores the currently selected result tab
 * ({@link MetricsView#getCurrentRun()}) as a {@code *.met} snapshot in the background and reports a failure.
 */
class CreateSnapshotAction extends DumbAwareAction {

    /** The file extension of snapshot files. */
    static final @NonNls String SNAPSHOT_EXTENSION = "met";

    private static final Logger LOG = Logger.getInstance(CreateSnapshotAction.class);

    private final MetricsView view;
    private final Project project;

    CreateSnapshotAction(final MetricsView view, final Project project) {
        super(
                MetroBundle.messagePointer("ui.snapshot.save-action"),
                MetroBundle.messagePointer("ui.snapshot.save-hint"),
                AllIcons.Actions.Dump);
        this.view = view;
        this.project = project;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(final @NotNull AnActionEvent event) {
        // The run is read before the dialog opens, so the file receives the run shown when the
        // action was invoked, even if the view changes tabs meanwhile.
        final MetricsRun currentResults = view.getCurrentRun();
        final FileSaverDescriptor descriptor = new FileSaverDescriptor(
                MetroBundle.message("ui.snapshot.save-action"),
                MetroBundle.message("ui.snapshot.save-hint"),
                SNAPSHOT_EXTENSION);
        final VirtualFileWrapper target = FileChooserFactory.getInstance()
                .createSaveFileDialog(descriptor, project).save((Path) null, null);
        // A cancelled dialog yields null and nothing is written.
        if (target == null) {
            return;
        }
        final @NonNls String selected = target.getFile().getAbsolutePath();
        // The check ignores case, so report.MET is kept as it is while report becomes report.met,
        // and report.txt becomes report.txt.met.
        final String fileName = StringUtil.endsWithIgnoreCase(selected, '.' + SNAPSHOT_EXTENSION)
                ? selected : selected + '.' + SNAPSHOT_EXTENSION;

        new Task.Backgroundable(project, MetroBundle.message("snapshot.save.progress")) {

            // Set by run in the background and read afterwards by onSuccess; it stays null when
            // the write completed.
            private IOException failure = null;

            @Override
            public void run(final @NotNull ProgressIndicator indicator) {
                try {
                    SnapshotFile.write(currentResults, fileName);
                } catch (final IOException e) {
                    failure = e;
                }
            }

            @Override
            public void onSuccess() {
                // onSuccess is reached even when writing failed, because run swallows the
                // exception, so this field alone decides whether an error is shown.
                if (failure != null) {
                    LOG.warn("Snapshot could not be written", failure);
                    Messages.showErrorDialog(project,
                            MetroBundle.message("snapshot.save.failed", fileName,
                                    Objects.toString(failure.getMessage(), failure.toString())),
                            MetroBundle.message("ui.snapshot.save-action"));
                }
            }
        }.queue();
    }

}
