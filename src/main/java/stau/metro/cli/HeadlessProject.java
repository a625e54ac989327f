/*
 * Takes a project directory to an open, indexed project ready for a headless run. open refreshes
 * the directory in the virtual file system and lets each applicable command-line configurator set
 * up the environment. It then opens or imports the project and alternates waits (post-startup
 * activities, pending configuration, an EDT flush) with the configurators' project steps. After
 * that it imports linked external builds that lack data and waits for smart mode; if any step
 * throws, the project is closed before the exception propagates. Context and Reporter adapt the
 * caller's path, progress indicator and print stream to the configurator API.
 */
package stau.metro.cli;

import com.intellij.ide.CommandLineInspectionProgressReporter;
import com.intellij.ide.CommandLineInspectionProjectConfigurator;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.ExternalSystemManager;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.progress.CoroutinesKt;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.observation.Observation;
import com.intellij.util.TimeoutUtil;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;

/**
 * Opens a project headlessly: runs the command-line project configurators, imports linked
 * external builds that have no project data yet, and waits until the project is in smart mode.
 * All waits stay cancellable through the progress indicator.
 */
final class HeadlessProject {

    private static final Logger LOG = Logger.getInstance(HeadlessProject.class);

    /**
     * Highest verbosity level that Reporter prints. A message whose minimum level is 0 or 1 is
     * printed, and one needing level 2 is dropped.
     */
    private static final int VERBOSITY = 1;

    /**
     * Interval in milliseconds between cancellation checks in the polling loops of
     * awaitStartupActivities and importBuild.
     */
    private static final long POLL_MS = 100;

    private HeadlessProject() {
    }

    /**
     * The returned project belongs to the caller, who must later pass it to close. Once the
     * project has opened, any failure closes it here and rethrows. CommandException is thrown if
     * the directory cannot be found or the project cannot be opened.
     */
    @NotNull
    static Project open(@NotNull Path dir, @NotNull PrintStream log, @NotNull ProgressIndicator progress) {
        // Refreshing before the lookup makes a directory created just before the run visible; null
        // means nothing exists at that path.
        VirtualFile root = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir);
        if (root == null) {
            throw new CommandException(MetroBundle.message("cli.error.not-a-directory", dir));
        }
        // Synchronously and recursively refreshes the whole tree, so configurators and the import
        // see the files that are on disk now.
        VfsUtil.markDirtyAndRefresh(false, true, true, root);

        // The same list and context are reused for all three configurator phases.
        var configurators = CommandLineInspectionProjectConfigurator.EP_NAME.getExtensionList();
        var configuratorContext = new Context(dir, progress, new Reporter(log));
        // Environment configuration runs before any project exists, because configureEnvironment
        // receives only the context.
        for (var configurator : configurators) {
            if (configurator.isApplicable(configuratorContext)) {
                configurator.configureEnvironment(configuratorContext);
            }
        }

        // Opens the directory as a project, importing it when needed; null means opening failed.
        Project project = ProjectUtil.openOrImport(dir, null, true);
        if (project == null) {
            throw new CommandException(MetroBundle.message("cli.error.open-failed", dir));
        }
        try {
            log.println(MetroBundle.message("cli.progress.waiting"));
            // Configurators touch the project only after startup activities and pending
            // configuration have finished and the EDT has drained, so they see a settled project.
            awaitStartupActivities(project);
            awaitConfiguration(project);
            flushEdt();

            // Every configurator gets preConfigureProject, whether or not it is applicable, and
            // all of these calls happen before any configureProject call.
            for (var configurator : configurators) {
                configurator.preConfigureProject(project, configuratorContext);
            }
            for (var configurator : configurators) {
                if (configurator.isApplicable(configuratorContext)) {
                    configurator.configureProject(project, configuratorContext);
                }
            }
            // Lets work started by configureProject finish before linked builds are checked for
            // missing data.
            awaitConfiguration(project);

            // Import every linked external build whose project data is still missing.
            if (importLinkedBuilds(project, log)) {
                // Waits only when at least one import ran, so the imported data is applied before
                // indexing is awaited.
                awaitConfiguration(project);
            }

            // Drains EDT events queued by configuration and imports before blocking on indexing.
            flushEdt();
            // Blocks until dumb mode ends, so callers can use index-based APIs on the returned
            // project.
            DumbService.getInstance(project).waitForSmartMode();
        }
        catch (RuntimeException | Error e) {
            close(project);
            throw e;
        }
        return project;
    }

    /**
     * Polls every POLL_MS until post-startup activities have passed; checkCanceled throws
     * ProcessCanceledException if the run is cancelled meanwhile.
     */
    private static void awaitStartupActivities(@NotNull Project project) {
        StartupManager startup = StartupManager.getInstance(project);
        while (!startup.postStartupActivityPassed()) {
            ProgressManager.checkCanceled();
            TimeoutUtil.sleep(POLL_MS);
        }
    }

    /**
     * Imports every linked external build whose project data is absent.
     *
     * @return whether any import was run.
     */
    private static boolean importLinkedBuilds(@NotNull Project project, @NotNull PrintStream log) {
        boolean started = false;
        for (var manager : ExternalSystemManager.EP_NAME.getExtensionList()) {
            var system = manager.getSystemId();
            var settings = ExternalSystemApiUtil.getSettings(project, system);
            for (var linked : settings.getLinkedProjectsSettings()) {
                var path = linked.getExternalProjectPath();
                var data = ProjectDataManager.getInstance().getExternalProjectData(project, system, path);
                // A build counts as imported only when both the data node and its structure exist;
                // anything else is imported again.
                if (data != null && data.getExternalProjectStructure() != null) {
                    continue;
                }
                // importBuild blocks until its import finishes, so imports run one at a time in
                // extension and settings order.
                importBuild(project, system, path, log);
                started = true;
            }
        }
        return started;
    }

    /**
     * Starts an asynchronous refresh of one linked build and blocks until the future given as its
     * callback completes. A failed import becomes a CommandException carrying the cause's message.
     * An interrupt becomes a ProcessCanceledException with the interrupt flag restored.
     */
    private static void importBuild(@NotNull Project project, @NotNull ProjectSystemId system,
            @NotNull String path, @NotNull PrintStream log) {
        log.println(MetroBundle.message("cli.progress.importing", system.getReadableName(), path));
        var completed = new CompletableFuture<Void>();
        // Polling with checkCanceled keeps the wait for the import cancellable.
        ExternalSystemUtil.refreshProject(path, new ImportSpecBuilder(project, system)
                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                .withCallback(completed));
        //noinspection InfiniteLoopStatement
        while (true) {
            ProgressManager.checkCanceled();
            try {
                // Returns once the import has finished; a timeout only means it is still running.
                completed.get(POLL_MS, TimeUnit.MILLISECONDS);
                return;
            }
            catch (TimeoutException expected) {
                // poll again after checking for cancellation
            }
            catch (InterruptedException cancelled) {
                // Restores the interrupt flag before turning the interruption into a cancellation.
                Thread.currentThread().interrupt();
                throw new ProcessCanceledException(cancelled);
            }
            catch (ExecutionException e) {
                throw new CommandException(MetroBundle.message("cli.error.import-failed",
                        system.getReadableName(), path, e.getCause().getMessage()));
            }
        }
    }

    /** Waits until the events already queued on the EDT have run. */
    private static void flushEdt() {
        ApplicationManager.getApplication().invokeAndWait(() -> {
        }, ModalityState.nonModal());
    }

    /**
     * Blocks, cancellably, until the platform reports the project's configuration as complete
     * ({@link Observation#awaitConfiguration}), logging its progress messages at debug level.
     */
    private static void awaitConfiguration(@NotNull Project project) {
        // runBlockingCancellable runs the suspend call on this blocking thread. The lambda is the
        // Kotlin suspend block in Java form and passes its continuation on so awaitConfiguration
        // can suspend.
        CoroutinesKt.runBlockingCancellable(
                (CoroutineScope scope, Continuation<? super Unit> continuation) -> {
                    return Observation.INSTANCE.awaitConfiguration(project, message -> {
                        // Kotlin function types need a return value, hence Unit.INSTANCE.
                        LOG.debug(message);
                        return Unit.INSTANCE;
                    }, continuation);
                });
    }

    /** Closes and disposes the project on the EDT unless it is already disposed. */
    static void close(@NotNull Project project) {
        // Called both from open's failure path and by callers; the isDisposed check makes a
        // repeated call do nothing.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            if (!project.isDisposed()) {
                ProjectManager.getInstance().closeAndDispose(project);
            }
        }, ModalityState.nonModal());
    }

    /**
     * Hands every configurator the project path, the caller's progress indicator and a Reporter
     * writing to the command's log.
     */
    private record Context(
            @NotNull Path projectPath,
            @NotNull ProgressIndicator progressIndicator,
            @NotNull CommandLineInspectionProgressReporter logger)
            implements CommandLineInspectionProjectConfigurator.ConfiguratorContext {

        @Override
        public @NotNull CommandLineInspectionProgressReporter getLogger() {
            return logger;
        }

        @Override
        public @NotNull ProgressIndicator getProgressIndicator() {
            return progressIndicator;
        }

        @Override
        public @NotNull Path getProjectPath() {
            return projectPath;
        }

        @Override
        public @NotNull Predicate<Path> getFilesFilter() {
            // Accepts every file, so configurators are not restricted to a subset of the project.
            return file -> true;
        }
    }

    /**
     * Sends configurator errors unconditionally, and messages up to VERBOSITY, to the stream that
     * open also writes progress to.
     */
    private record Reporter(@NotNull PrintStream log) implements CommandLineInspectionProgressReporter {

        @Override
        public void reportError(String message) {
            log.println(message);
        }

        @Override
        public void reportMessage(int minVerboseLevel, String message) {
            if (minVerboseLevel <= VERBOSITY) {
                log.println(message);
            }
        }
    }
}
