/*
 * Runs the enabled metrics of a profile over an analysis scope in a cancelable background task and
 * stores their values, failures and partial results in a MetricsRun. execute checks the scope and
 * queues the task. The task calls calculateMetrics, which runs runSteps: it resolves a
 * changed-files scope, lists the files once smart mode is reached, prepares and begins one pass
 * per metric, feeds every file to every surviving pass, and then ends the passes. Every pass step
 * goes through step, which rolls back an interrupted attempt, runs the step, and then commits and
 * posts the buffered values without allowing cancellation. Failures collect in instance fields
 * that calculateMetrics hands to the run and resets when it returns.
 */
package stau.metro.run;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.RunContext;
import stau.metro.core.SimpleRunContext;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.scope.ChangedFilesException;
import stau.metro.scope.ChangedFilesScope;

/**
 * Executes a {@link MetricsProfile} over an {@link AnalysisScope}, driving all enabled metrics
 * through a shared traversal of the scope files. Failures are reported per metric without
 * stopping the remaining metrics. The run result is stored in the supplied {@link MetricsRun}.
 *
 * <p>{@link #execute(MetricsProfile, MetricsRun)} runs asynchronously within the given scope and
 * invokes one of the {@code onXxx} callbacks when it finishes.
 */
public class MetricsRunner {

  private static final Logger LOG = Logger.getInstance(MetricsRunner.class);

  /**
   * Tool window that the warning and error balloons are attached to.
   */
  @NonNls private static final String TOOL_WINDOW_ID = "StauMetro";

  private final Project project;

  /**
   * runSteps replaces this on the background thread with the resolved changed files, and volatile
   * makes the new value visible to threads that later call getScope or isScopeValid.
   */
  private volatile AnalysisScope scope;

  /** Failure counts of the current run, keyed by metric id in the first-seen order. */
  private final Map<String, Integer> failures = new LinkedHashMap<>();

  /** Metrics that failed on a traversed file during the current run. */
  private final Set<Metric> failedOnFile = new LinkedHashSet<>();

  /** Metrics that failed outside a traversed file during the current run. */
  private final Set<Metric> failedInRun = new LinkedHashSet<>();

  /** Set when the scope became invalid before the traversal started. */
  private volatile boolean scopeLost = false;

  public MetricsRunner(Project project, AnalysisScope scope) {
    this.project = project;
    this.scope = scope;
  }

  /**
   * Executes the profile in background. On completion the registered {@code onXxx} callback
   * is invoked.
   */
  public final void execute(MetricsProfile profile, MetricsRun run) {
    // An invalid scope ends the call right here on the calling thread: only onEnd runs, never
    // onFinish or onCancel, and no task is queued.
    if (!isScopeValid()) {
      notifyUser(
          MessageType.WARNING,
          MetroBundle.message("scope.no.longer.valid"));
      onEnd();
      return;
    }

    // The set of enabled metrics is fixed on the calling thread before the task is queued.
    var metrics = enabledMetrics(profile);

    var task = new Task.Backgroundable(project, MetroBundle.message("ui.progress.task-title"),
        /* canBeCancelled = */ true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        calculateMetrics(metrics, run);
      }

      @Override
      public void onSuccess() {
        MetricsRunner.this.onFinish();
        // The failed and partial sets are filled in by calculateMetrics when it finishes. The
        // message is null when both are empty, so a clean run shows no balloon.
        var message = incompleteResultsMessage(run.getFailedMetrics(), run.getPartialMetrics());
        if (message != null) {
          notifyUser(MessageType.WARNING, message);
        }
      }

      @Override
      public void onCancel() {
        // runSteps sets scopeLost just before it cancels, so only a cancel caused by a lost scope
        // shows this warning. A cancel by the user shows nothing.
        if (scopeLost) {
          notifyUser(MessageType.WARNING, MetroBundle.message("scope.no.longer.valid"));
        }
        MetricsRunner.this.onCancel();
      }

      @Override
      public void onThrowable(@NotNull Throwable error) {
        // A ChangedFilesException skips the default throwable handling of the superclass, but like
        // any other error it still produces an error balloon.
        if (!(error instanceof ChangedFilesException)) {
          super.onThrowable(error);
        }
        notifyUser(MessageType.ERROR, runFailedMessage(error));
      }

      @Override
      public void onFinished() {
        // onFinished follows success, cancellation and failure alike, so onEnd runs once for every
        // queued task.
        MetricsRunner.this.onEnd();
      }
    };
    task.queue();
  }

  /**
   * Returns the configured metrics that are enabled for a {@link MetricsRun}.
   */
  public static List<Metric> enabledMetrics(MetricsProfile profile) {
    return profile.getMetricInstances().stream()
        .filter(MetricInstance::isEnabled)
        .map(MetricInstance::getMetric)
        .toList();
  }

  /**
   * Calculates and stores the values of {@code metrics} for the analyzed scope.
   */
  public void calculateMetrics(List<Metric> metrics, MetricsRun run) {
    try {
      // The passes work on a copy, so later changes to the caller's list do not affect this run.
      runSteps(List.copyOf(metrics), run);
    } finally {
      // The run may have been canceled in the middle of a file.
      run.forgetCurrentFile();
      // A metric that failed both on a file and outside a file counts only as failed. For example,
      // a failure on file A followed by a failure in end leaves it in failedInRun only.
      failedOnFile.removeAll(failedInRun);
      run.setPartialMetrics(failedOnFile);
      run.setFailedMetrics(failedInRun);
      // The sets are emptied so that a later run on the same runner starts with no failures.
      failedOnFile.clear();
      failedInRun.clear();
      logFailureSummary();
    }
  }

  private void runSteps(List<Metric> metrics, MetricsRun run) {
    // This is the indicator of the progress that is running the current thread, here the
    // background task.
    var indicator = ProgressManager.getInstance().getProgressIndicator();
    indicator.setIndeterminate(true);
    indicator.setText(MetroBundle.message("ui.progress.listing-files"));

    // The changed files are resolved into a concrete scope on the background thread. Any
    // ChangedFilesException that escapes here reaches onThrowable as an error balloon.
    if (scope instanceof ChangedFilesScope changedFiles) {
      indicator.setText(MetroBundle.message("ui.progress.listing-changed-files",
          changedFiles.getReference()));
      // Replace the scope with the resolved set of changed files.
      scope = changedFiles.resolve();
      indicator.checkCanceled();
      indicator.setText(MetroBundle.message("ui.progress.listing-files"));
    }

    // The context is built after the resolution so that it sees the concrete scope and not the
    // changed-files placeholder.
    var ctx = new SimpleRunContext(project, scope);
    if (!isScopeValid()) {
      // Set the flag before canceling so that onCancel() reports the lost scope.
      scopeLost = true;
      indicator.cancel();
      // checkCanceled throws right after the cancel, so nothing below runs and the task goes to
      // onCancel.
      indicator.checkCanceled();
    }
    // Drop a file listing cached by the scope before listing the files.
    scope.invalidate();
    List<VirtualFile> files = listFiles(ctx, indicator);

    indicator.setText(MetroBundle.message("ui.progress.preparing"));
    List<MetricPass> prepared = preparePasses(metrics, ctx, indicator);
    // Only metrics whose prepare and begin steps both succeeded are recorded as calculated and
    // traversed.
    List<Steps> passes = beginPasses(prepared, run, ctx, indicator);
    run.setCalculatedMetrics(passes.stream().map(pass -> pass.pass.metric()).toList());

    // With no surviving pass, no file is visited, but the progress is still set to complete.
    if (!passes.isEmpty()) {
      traverse(passes, files, run, indicator);
      indicator.setIndeterminate(true);
      indicator.setText(MetroBundle.message("ui.progress.collecting-results"));
      endPasses(passes, run, indicator);
    }

    indicator.setIndeterminate(false);
    indicator.setFraction(1.0);
  }

  // Traversal

  private List<VirtualFile> listFiles(RunContext ctx, ProgressIndicator indicator) {
    indicator.checkCanceled();
    // Wait outside read actions
    DumbService.getInstance(project).waitForSmartMode();
    return ctx.getTraversedFiles();
  }

  /**
   * Creates and prepares a pass for each metric and collects the passes that were prepared
   * successfully. A metric whose preparation fails is reported and left out.
   */
  private List<MetricPass> preparePasses(List<Metric> metrics, RunContext ctx,
                                         ProgressIndicator indicator) {
    // A pass is added only after prepare returns. A failure in MetricPass.of or in prepare is
    // reported with no file, so it counts as a failure of the whole metric, not a partial one.
    List<MetricPass> prepared = new ArrayList<>(metrics.size());
    for (var metric : metrics) {
      indicator.checkCanceled();
      var failure = attempt(() -> {
        var pass = MetricPass.of(metric);
        pass.prepare(ctx);
        prepared.add(pass);
      });
      if (failure != null) {
        report(metric, null, failure);
      }
    }
    return prepared;
  }

  /**
   * Runs each metric's traversal-start step and keeps the passes that survived it. A failed step
   * aborts the metric. A canceled step does not abort it, canceling the whole run instead.
   */
  private List<Steps> beginPasses(List<MetricPass> prepared, MetricsRun run,
                                  RunContext ctx, ProgressIndicator indicator) {
    List<Steps> passes = new ArrayList<>(prepared.size());
    for (var metricPass : prepared) {
      indicator.checkCanceled();
      // Each pass gets its own PendingValues buffer that posts into the run.
      var pass = new Steps(metricPass, run);
      // step returns true only when both the begin step and its publishing succeeded. A
      // cancellation propagates out of the loop instead of returning false.
      if (SmartReadAction.compute(project,
          () -> step(pass, null, () -> metricPass.begin(pass.values, ctx)))) {
        passes.add(pass);
      }
    }
    return passes;
  }

  /**
   * Walks the scope files once and drives every pass file-by-file. A failed step aborts only its
   * metric, the traversal continues for the others.
   */
  private void traverse(List<Steps> passes, List<VirtualFile> files,
                        MetricsRun run, ProgressIndicator indicator) {
    indicator.setIndeterminate(false);
    indicator.setFraction(0.0);
    int visitedFiles = 0;
    for (var virtualFile : files) {
      indicator.checkCanceled();
      // The counter is an array so the lambda can update it. It is declared outside the read
      // action so that, if the action runs the block again, processFile resumes at the first
      // unprocessed pass instead of feeding a pass the same file twice.
      int[] processed = {0};
      SmartReadAction.run(project, () -> {
        // A file that became invalid after listing, or that has no PSI, is skipped without any
        // step.
        var file = virtualFile.isValid()
            ? PsiManager.getInstance(project).findFile(virtualFile) : null;
        if (file != null && TraversedFiles.isTraversable(file)) {
          processFile(file, passes, processed, run, indicator);
        }
      });
      // Count every scope file, not only the traversable ones: the counter tracks progress
      // through the scope and must reach its end
      visitedFiles++;
      // For example, after the third of four files the fraction is 3 / 4 = 0.75.
      indicator.setFraction((double) visitedFiles / files.size());
    }
  }

  /**
   * Drives one file through the passes, starting from the first pass not yet processed for it.
   */
  private void processFile(PsiFile file, List<Steps> passes, int[] processed,
                           MetricsRun run, ProgressIndicator indicator) {
    indicator.setText(MetroBundle.message("ui.progress.scanning-file", file.getName()));
    // The file elements are collected once and shared by all passes for this file.
    var elements = FileElements.of(file);
    // Clear any file left over from an earlier visit.
    run.forgetCurrentFile();
    try {
      while (processed[0] < passes.size()) {
        ProgressManager.checkCanceled();
        var pass = passes.get(processed[0]);
        // A failed step is reported inside step and the loop moves on, so that pass is not retried
        // on this file. A cancellation leaves the counter unchanged, so the pass is started again
        // and beginAttempt first rolls back its cut-off attempt.
        step(pass, file, () -> pass.pass.processFile(file, elements));
        processed[0]++;
      }
    } finally {
      // No metric reports outside a file visit.
      run.forgetCurrentFile();
    }
  }

  /**
   * Finalizes the passes. A finalization failure discards the metric's values without affecting
   * the others.
   */
  private void endPasses(List<Steps> passes, MetricsRun run, ProgressIndicator indicator) {
    for (var pass : passes) {
      indicator.checkCanceled();
      // A failed end step throws away every value the metric has already posted for the run.
      if (!SmartReadAction.compute(project, () -> step(pass, null, pass.pass::end))) {
        run.discardValues(pass.pass.metric());
      }
    }
  }

  // Steps

  /**
   * A {@link MetricPass} together with its run-scoped state: the values buffered for it and the
   * bookkeeping of whether its last step committed its changes.
   */
  private final class Steps {

    private final MetricPass pass;

    private final PendingValues values;

    /**
     * This is true from beginAttempt until publish completes. If it is still true at the next
     * beginAttempt, the previous attempt was cut off before its changes were published.
     */
    private boolean interrupted = false;

    Steps(MetricPass pass, MetricsRun run) {
      this.pass = pass;
      values = new PendingValues(run);
    }

    /** Rolls back changes of an interrupted step before a new attempt. */
    void beginAttempt() {
      if (interrupted) {
        values.discard();
        // Both the values buffered by the cut-off attempt and the pass's unpublished state are
        // dropped, so the new attempt starts clean.
        pass.rollback();
      }
      interrupted = true;
    }

    /**
     * Publishes changes of a step and posts its recorded values to the {@link MetricsRun},
     * then reports the failure of the step or of the publishing, if any. Must be called in a
     * non-cancelable section.
     */
    boolean publish(@Nullable PsiFile file, @Nullable Throwable stepFailure) {
      Throwable failure = stepFailure;
      try {
        // The commit comes first. If it throws, nothing is posted, and the finally block drops the
        // buffer.
        pass.commit();
        values.post();
      } catch (RuntimeException | StackOverflowError | LinkageError e) {
        // Cancellations are rethrown, but the finally block still empties the buffer and clears
        // the interrupted flag.
        if (e instanceof ControlFlowException || e instanceof CancellationException) {
          throw e;
        }
        failure = e;
      } finally {
        values.discard();
        interrupted = false;
      }
      // A publishing failure replaces the step failure, so at most one failure is reported per
      // step.
      if (failure != null) {
        report(pass.metric(), file, failure);
      }
      return failure == null;
    }
  }

  /**
   * Runs a step, then publishes its changes and posts its recorded values in a non-cancelable
   * section, reporting a failure of the step or of the publishing. Control-flow exceptions and
   * cancellations propagate.
   *
   * @return whether the step completed
   */
  private boolean step(Steps pass, @Nullable PsiFile file, Runnable step) {
    pass.beginAttempt();
    var failure = attempt(step);
    // Committing and posting cannot be cut off halfway, so the pass state and the run's values
    // stay consistent with each other.
    return ProgressManager.getInstance().computeInNonCancelableSection(
        () -> pass.publish(file, failure));
  }

  /** Runs the step, returning its failure and letting a cancellation propagate. */
  @Nullable
  private static Throwable attempt(Runnable step) {
    try {
      step.run();
    } catch (RuntimeException | StackOverflowError | LinkageError e) {
      // Control-flow exceptions must reach the IDE handler.
      if (e instanceof ControlFlowException || e instanceof CancellationException) {
        throw e;
      }
      // If the run is being canceled, an error thrown by the step becomes a cancellation instead
      // of a reported metric failure.
      ProgressManager.checkCanceled();
      return e;
    }
    return null;
  }

  private void report(Metric metric, @Nullable PsiFile file, Throwable failure) {
    if (file != null) {
      failedOnFile.add(metric);
    } else {
      failedInRun.add(metric);
    }
    // The path is added only when the file has a virtual file.
    var virtualFile = file == null ? null : file.getVirtualFile();
    var message = "Metric " + metric.getId() + " failed"
        + (virtualFile == null ? "" : " on " + virtualFile.getPath());
    // One metric can fail repeatedly (e.g. on many files).
    // Put the identical stack trace into the log only once.
    if (failures.merge(metric.getId(), 1, Integer::sum) == 1) {
      LOG.error(message, failure);
    } else {
      LOG.debug(message, failure);
    }
  }

  /**
   * Writes a single identifying WARN line per metric that failed multiple times during the run so
   * operators can locate such metrics in {@code idea.log}.
   */
  private void logFailureSummary() {
    // The entries are visited in the order in which the metrics first failed.
    failures.forEach((metricId, count) -> {
      if (count > 1) {
        LOG.warn("Metric " + metricId + " failed " + count + " times in this run; only the "
            + "first failure was logged with its stack trace");
      }
    });
    failures.clear();
  }

  /** HTML message describing an unexpected failure that aborted the whole run. */
  @Nls
  static String runFailedMessage(Throwable error) {
    // The text is escaped because the bundle message is HTML. A failure with no message falls back
    // to the simple class name, for example NullPointerException.
    return MetroBundle.message("metrics.run.failed",
        StringUtil.escapeXmlEntities(Objects.toString(error.getMessage(),
            error.getClass().getSimpleName())));
  }

  /**
   * HTML message about metrics whose results are lacking due to failures during the run, {@code
   * null} iff both {@code failed} and {@code partial} are empty.
   */
  @Nullable
  @Nls
  static String incompleteResultsMessage(Collection<Metric> failed, Collection<Metric> partial) {
    List<String> lines = new ArrayList<>(2);
    if (!failed.isEmpty()) {
      lines.add(MetroBundle.message("metrics.failed.results", escapedNames(failed)));
    }
    if (!partial.isEmpty()) {
      lines.add(MetroBundle.message("metrics.partial.results", escapedNames(partial)));
    }
    // When both lines are present, the failed line comes before the partial line.
    return lines.isEmpty() ? null : String.join("<br>", lines);
  }

  private static String escapedNames(Collection<Metric> metrics) {
    // The display names are sorted, joined with ", " and then escaped as one string.
    return StringUtil.escapeXmlEntities(metrics.stream().map(Metric::getDisplayName)
        .sorted().collect(Collectors.joining(", ")));
  }

  private boolean isScopeValid() {
    // Validity is checked inside a blocking read action, both from execute on the calling thread
    // and from runSteps on the task thread.
    return ReadAction.computeBlocking(scope::isValid);
  }

  private void notifyUser(MessageType type, @Nls String message) {
    // The task callbacks may run after the project has been closed, and in that case no balloon is
    // shown.
    if (project.isDisposed()) {
      return;
    }
    ToolWindowManager.getInstance(project).notifyByBalloon(TOOL_WINDOW_ID, type, message);
  }

  /**
   * Hook that runs after finishing successfully. Default implementation does nothing.
   */
  public void onFinish() {
  }

  /**
   * Hook that runs in case of cancellation. Default implementation does nothing.
   */
  public void onCancel() {
  }

  /**
   * Hook that runs in any case after executing {@link MetricsRunner}. Default implementation does
   * nothing.
   */
  public void onEnd() {
  }

  public final Project getProject() {
    return project;
  }

  /**
   * After runSteps has started, this returns the resolved scope rather than the ChangedFilesScope
   * given to the constructor.
   */
  public final AnalysisScope getScope() {
    return scope;
  }
}
