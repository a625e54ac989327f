/*
 * Lets the user pick a snapshot file, reads it in a background task and reloads the metrics view
 * as a comparison against it. The read produces a SnapshotReading, which holds either a run or a
 * failure reason, plus details of what was skipped. onSuccess shows an error dialog when no run
 * came back. Otherwise it switches the view to the diff and gathers warnings about degraded
 * content and a differing origin into one balloon. The static message builders escape every name
 * taken from the file before it is placed into the HTML balloon.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.run.MetricsRun;
import stau.metro.run.SnapshotFile;
import stau.metro.run.SnapshotReading;

/**
 * The «Compare with snapshot…» action of the metrics results toolbar: loads a stored {@code *.met} snapshot in
 * the background and reloads the view as a diff against it. Contents that could not be read and a snapshot of
 * another origin are surfaced as a warning balloon.
 */
class DiffSnapshotAction extends DumbAwareAction {

    /** The maximum number of IDs listed by name in a warning. */
    private static final int MAX_LISTED = 6;

    private final MetricsView view;
    private final Project project;

    DiffSnapshotAction(final MetricsView view, final Project project) {
        super(
                MetroBundle.messagePointer("ui.snapshot.compare-action"),
                MetroBundle.messagePointer("ui.snapshot.compare-hint"),
                AllIcons.Actions.Diff);
        this.view = view;
        this.project = project;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(final @NotNull AnActionEvent event) {
        final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.singleFile()
                .withTitle(MetroBundle.message("ui.snapshot.compare-action"))
                .withExtensionFilter(MetroBundle.message("snapshot.files.description"),
                        CreateSnapshotAction.SNAPSHOT_EXTENSION);
        // Returns null when the user cancels, which ends the action without starting a task.
        final VirtualFile selected = FileChooser.chooseFile(descriptor, project, null);
        if (selected == null) {
            return;
        }
        // SnapshotFile.read works on a java.io.File, so the chosen virtual file is converted
        // before the task starts.
        final File file = VfsUtilCore.virtualToIoFile(selected);
        new Task.Backgroundable(project, MetroBundle.message("snapshot.read.progress")) {

            // Assigned by run and read in onSuccess; run catches nothing, so onSuccess depends on
            // read having returned a reading.
            private SnapshotReading reading = null;

            @Override
            public void run(final @NotNull ProgressIndicator indicator) {
                reading = SnapshotFile.read(file);
            }

            @Override
            public void onSuccess() {
                // A null run marks a reading that failed entirely; failureMessage turns its reason
                // into the dialog text and the view is left unchanged.
                final MetricsRun snapshot = reading.run();
                if (snapshot == null) {
                    Messages.showErrorDialog(project, failureMessage(reading, file.getPath()),
                            MetroBundle.message("ui.snapshot.compare-action"));
                    return;
                }
                // Taken before reloadAsDiff, so the origin check compares the snapshot with the
                // run that was shown before the switch.
                final MetricsRun current = view.getCurrentRun();
                view.reloadAsDiff(snapshot);
                warn(current, snapshot, reading);
            }
        }.queue();
    }

    /** Reports, per balloon, what was degraded while reading and whether the snapshot stems from another origin. */
    private void warn(final @Nullable MetricsRun current,
                      final @NotNull MetricsRun snapshot,
                      final @NotNull SnapshotReading reading) {
        final List<String> messages = new ArrayList<>(readingMessages(reading));
        // With no current run there is nothing to compare origins against, so only the reading
        // messages can be reported.
        if ((current != null) && !current.sameOriginAs(snapshot)) {
            messages.add(otherOriginMessage(current, snapshot));
        }
        // A clean reading from the same origin produces no balloon; otherwise each fragment
        // appears on its own line, separated by br tags.
        if (!messages.isEmpty()) {
            ToolWindowManager.getInstance(project).notifyByBalloon(
                    "StauMetro", MessageType.WARNING, String.join("<br>", messages));
        }
    }

    /**
     * The dialog message for a snapshot that could not be loaded at all.
     *
     * @param reading the failed reading
     * @param path    the path of the chosen file
     * @return the localized message
     */
    static @Nls String failureMessage(final @NotNull SnapshotReading reading,
                                      final @NotNull String path) {
        // Only UNSUPPORTED_FORMAT gets its own text, with the path, the format recorded in the
        // reading (or ? when absent) and the one this version reads. Every other failure uses
        // the generic read-failed text with just the path.
        return reading.failure() == SnapshotReading.Failure.UNSUPPORTED_FORMAT
                ? MetroBundle.message("snapshot.read.unsupported-format", path,
                Objects.toString(reading.format(), "?"), SnapshotFile.FORMAT)
                : MetroBundle.message("snapshot.read.failed", path);
    }

    /**
     * The HTML message fragments naming what was degraded while reading a snapshot — unknown and unidentified
     * metrics and discarded values — to be shown in the warning balloon.
     *
     * @param reading the reading to report
     * @return the messages, never {@code null}
     */
    static @NotNull List<String> readingMessages(final @NotNull SnapshotReading reading) {
        // At most three fragments, always in the order unknown metrics, unidentified count,
        // discarded values.
        final List<String> messages = new ArrayList<>(3);
        if (!reading.unknownMetrics().isEmpty()) {
            messages.add(MetroBundle.message("snapshot.reading.unknown-metrics",
                    idList(reading.unknownMetrics().stream().map(StringUtil::escapeXmlEntities).toList())));
        }
        if (reading.unidentifiedMetrics() > 0) {
            messages.add(MetroBundle.message("snapshot.reading.unidentified-metrics", reading.unidentifiedMetrics()));
        }
        if (!reading.discardedValues().isEmpty()) {
            messages.add(MetroBundle.message("snapshot.reading.discarded-values",
                    idList(reading.discardedValues().entrySet().stream()
                            .map(entry -> StringUtil.escapeXmlEntities(entry.getKey()) + " (" + entry.getValue() + ')')
                            .toList())));
        }
        return messages;
    }

    /** Joins at most the first few IDs, naming the remainder as a count. */
    private static String idList(final List<String> ids) {
        // With 9 IDs the first 6 are joined by commas and the and-more text receives 3. With 6 or
        // fewer, the joined list is returned alone.
        final String shown = String.join(", ", ids.subList(0, Math.min(ids.size(), MAX_LISTED)));
        return (ids.size() <= MAX_LISTED) ? shown
                : shown + MetroBundle.message("snapshot.reading.and-more", ids.size() - MAX_LISTED);
    }

    /**
     * The HTML message stating that a snapshot stems from another origin than the current results.
     *
     * @param current  the current result tab
     * @param snapshot the loaded snapshot
     * @return the localized message
     */
    static @Nls String otherOriginMessage(final @NotNull MetricsRun current,
                                          final @NotNull MetricsRun snapshot) {
        // Snapshot scope and project come first, then the current run's, in the order the message
        // arguments expect.
        return MetroBundle.message("snapshot.other.origin",
                escaped(snapshot.getScopeName()), escaped(snapshot.getProjectName()),
                escaped(current.getScopeName()), escaped(current.getProjectName()));
    }

    /** Escapes a (possibly absent) snapshot-derived name for insertion into an HTML balloon. */
    private static String escaped(final @Nullable String value) {
        // A null name becomes ? before escaping, so the balloon never shows the word null.
        return StringUtil.escapeXmlEntities(Objects.toString(value, "?"));
    }

}
