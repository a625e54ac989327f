/*
 * Lets the user save the metrics shown in a results view to a file: it asks for a target path,
 * lets an ExportDialog settle the format, content and CSV options, then writes the file in a
 * background task. Everything the writer reads from the view is collected into a Request on the
 * EDT before the task is queued. The background thread only runs that Request, and any IOException
 * is kept and reported afterwards in an error dialog.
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

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.export.CsvOptions;
import stau.metro.export.ExportContent;
import stau.metro.export.ExportFormat;
import stau.metro.export.PsiSourceLocator;
import stau.metro.export.SourceLocator;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.settings.StauMetroConfig;

/**
 * Exports the metrics shown in the view to a file chosen by the user, writing it in a background task.
 */
class ExportAction extends DumbAwareAction {

    private static final Logger LOG = Logger.getInstance(ExportAction.class);

    private final MetricsView view;
    private final Project project;

    ExportAction(MetricsView view, Project project) {
        super(MetroBundle.messagePointer("ui.export.action"), MetroBundle.messagePointer("ui.export.hint"),
                AllIcons.ToolbarDecorator.Export);
        this.view = view;
        this.project = project;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Declares that any update of this action runs on the EDT.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        var descriptor = new FileSaverDescriptor(MetroBundle.message("ui.export.action"),
                MetroBundle.message("ui.export.hint"));
        descriptor.withExtensionFilter(MetroBundle.message("export.files"), ExportFormat.filterExtensions());

        // The casts pick the Path overload, and there is no base directory or default name; a null
        // result means the user cancelled, and the action stops there.
        var target = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project).save((Path) null, null);
        if (target == null) return;
        // The extension is normalised before the dialog opens, so the file name passed to
        // ExportFormat.of and later written is the one with the extension applied.
        var fileName = withExportExtension(target.getFile().getAbsolutePath());

        var settings = StauMetroConfig.getInstance();
        // The dialog starts from the format that ExportFormat.of derives from the file name and
        // from the last remembered CSV options.
        var dialog = new ExportDialog(project, ExportFormat.of(fileName), settings.lastCsvOptions());
        if (!dialog.showAndGet()) return;
        var format = dialog.format();
        var content = dialog.content();
        // Request needs non-null CSV options for every format, so non-CSV exports pass the stored
        // ones unchanged, and only a CSV export saves the dialog's choices for next time.
        var options = format == ExportFormat.CSV ? dialog.options() : settings.lastCsvOptions();
        if (format == ExportFormat.CSV) settings.rememberCsvOptions(options);

        // Captured on the EDT before the background task starts.
        var request = Request.of(view, project, format, content, options);
        new Task.Backgroundable(project, MetroBundle.message("export.progress")) {
            // Set by run and read in onSuccess; it stays null when the write completes.
            private IOException failure;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    request.writeTo(fileName);
                } catch (IOException exception) {
                    // The exception is caught here instead of propagating, so the task still ends
                    // normally and onSuccess is where the failure surfaces.
                    failure = exception;
                }
            }

            @Override
            public void onSuccess() {
                if (failure != null) {
                    LOG.warn("Metrics export to file failed", failure);
                    // Uses the exception's toString when its message is null, so the dialog never
                    // shows an empty reason.
                    Messages.showErrorDialog(ExportAction.this.project,
                            MetroBundle.message("export.failed", fileName, Objects.toString(failure.getMessage(), failure.toString())),
                            MetroBundle.message("ui.export.action"));
                }
            }
        }.queue();
    }

    /**
     * The chosen path with the format's extension applied.
     */
    static @NotNull String withExportExtension(@NotNull String fileName) {
        return ExportFormat.withExtension(fileName);
    }

    /**
     * Everything the background writer needs, resolved on the EDT before the task runs.
     */
    record Request(
            @NotNull MetricsRun run, @NotNull MetricsProfile profile, @Nullable MetricsRun snapshot,
            boolean onlyWarnings, @NotNull ExportFormat format, @NotNull ExportContent content,
            @NotNull CsvOptions csvOptions, @NotNull SourceLocator locator) {

        static @NotNull Request of(@NotNull MetricsView view, @NotNull Project project,
                @NotNull ExportFormat format, @NotNull ExportContent content, @NotNull CsvOptions csvOptions) {
            var run = view.getCurrentRun();
            // A new MetricsProfile is built from the view's current profile, so the request holds
            // its own instance; the snapshot run may be null.
            return new Request(run, new MetricsProfile(view.getCurrentProfile()), view.getSnapshotRun(),
                    view.isShowOnlyWarnings(), format, content, csvOptions, PsiSourceLocator.of(project, run));
        }

        void writeTo(@NotNull String fileName) throws IOException {
            // content.runToExport picks the data to write from the run, the profile, the optional
            // snapshot and the warnings-only flag, and format.exporter builds the writer that
            // receives it together with the CSV options and the source locator.
            var export = content.runToExport(run, profile, snapshot, onlyWarnings);
            format.exporter(export, profile, content, csvOptions, locator).export(fileName);
        }
    }
}
