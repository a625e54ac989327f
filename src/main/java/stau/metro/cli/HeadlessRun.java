/*
 * Runs a headless metrics command from parsed arguments to a process exit code. run parses the
 * options, prints the usage text on help, and turns every failure into a printed error result.
 * execute checks the project directory and reads any baseline snapshot. It then resolves the
 * profile's enabled metrics on the event dispatch thread and opens the project under a console
 * progress indicator, closing it again whatever happens. measure builds the analysis scope,
 * calculates the metrics into a fresh run, prints the report, writes the requested outputs and
 * lets the quality gate choose the exit code.
 */
package stau.metro.cli;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptances;
import stau.metro.baseline.ProjectBaseline;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.export.PsiSourceLocator;
import stau.metro.export.SourceLocator;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.ElementNames;
import stau.metro.run.MetricsRun;
import stau.metro.run.MetricsRunner;
import stau.metro.run.PluginVersion;
import stau.metro.run.SnapshotFile;
import stau.metro.run.SnapshotReading;

/**
 * Runs the metrics calculation for the command line, printing the report on the given
 * output stream and progress, warnings and errors on the error stream.
 */
public final class HeadlessRun {

  private static final Logger LOG = Logger.getInstance(HeadlessRun.class);

  /**
   * Caps the failure lines printed by printFailures; it is package visible. With 73 failures, 50
   * lines are printed, then one line for the remaining 23.
   */
  static final int MAX_LISTED = 50;
  /**
   * Caps the ids shown in the baseline reading warnings built by idList. With 9 ids, 6 are listed
   * and the other 3 are reported as a count.
   */
  private static final int MAX_LISTED_IDS = 6;
  private static final String INDENT = "  ";
  /**
   * Column at which option descriptions start in the usage text, counted from the end of the
   * indent.
   */
  private static final int OPTION_WIDTH = 24;

  /**
   * Receives the report, written file notices and the final result line on success paths.
   */
  private final PrintStream out;
  /**
   * Receives progress, warnings, error messages and the final result line when run fails.
   */
  private final PrintStream err;

  public HeadlessRun(final @NotNull PrintStream out, final @NotNull PrintStream err) {
    this.out = out;
    this.err = err;
  }

  /**
   * Returns OK for help, otherwise what execute returns, or ERROR after any failure. A usage error
   * returns ERROR without printing a result line, while failures after parsing print the error
   * result line on the error stream.
   */
  public @NotNull ExitCode run(final @NotNull List<String> args) {
    // Opening a project and analysing its code must not run on the event dispatch thread
    ApplicationManager.getApplication().assertIsNonDispatchThread();

    final CommandOptions options;
    try {
      // A parse failure carries a ready message, which is followed by a pointer to the help
      // option.
      options = CommandOptions.parse(args);
    } catch (final UsageException e) {
      this.err.println(e.getMessage());
      this.err.println(MetroBundle.message("cli.error.see-help", "stau-metro"));

      return ExitCode.ERROR;
    }
    // Help wins over every other option and returns before any directory check or project opening.
    if (options.help()) {
      this.out.println(usage());

      return ExitCode.OK;
    }

    try {
      return this.execute(options);
    } catch (final CommandException e) {
      this.err.println(e.getMessage());
    } catch (final RuntimeException | Error e) {
      // Cancellations are only warned about, any other failure is logged as an error
      if (e instanceof ControlFlowException || e instanceof CancellationException) {
        LOG.warn("The headless metrics command was cancelled", e);
      } else {
        LOG.error("The headless metrics command failed", e);
      }

      // Falls back to the exception's simple class name when it has no message, for example a
      // NullPointerException thrown without text.
      this.err.println(MetroBundle.message("metrics.run.failed", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
    }

    this.err.println(result(ExitCode.ERROR));

    return ExitCode.ERROR;
  }

  /**
   * The steps run in a fixed order: directory check, baseline reading and profile resolution all
   * happen before the project is opened. Bad arguments therefore fail without the cost of opening
   * a project.
   */
  private @NotNull ExitCode execute(final @NotNull CommandOptions options) {
    // Relative paths resolve against the working directory, and normalize removes "." and ".."
    // segments.
    final Path directory = Path.of(options.project()).toAbsolutePath().normalize();
    if (!Files.isDirectory(directory)) {
      throw new CommandException(MetroBundle.message("cli.error.not-a-directory", directory));
    }

    // Stays null when no baseline option is given; measure then compares against nothing.
    final MetricsRun baseline = options.baseline() == null ? null : this.readBaseline(path(options.baseline()));
    // The profile and its enabled metrics are resolved on the event dispatch thread
    final AtomicReference<MetricsProfile> profileRef = new AtomicReference<>();
    final AtomicReference<List<Metric>> metricsRef = new AtomicReference<>();
    inEdt(() -> {
      final MetricsProfile resolved = ProfileArgument.resolve(options.profile(), MetricsProfileRepository.getInstance());
      profileRef.set(resolved);
      metricsRef.set(MetricsRunner.enabledMetrics(resolved));
    });
    final MetricsProfile profile = profileRef.get();
    final List<Metric> metrics = metricsRef.get();
    // An empty metric list fails here, before any project is opened.
    if (metrics.isEmpty()) {
      throw new CommandException(MetroBundle.message("profile.has.no.enabled.metrics", profile.getName()));
    }

    final ProgressIndicator indicator = new ConsoleProgress(this.err);
    // The indicator becomes the current progress for the lambda, and runProcess returns whatever
    // the lambda returns.
    return ProgressManager.getInstance().runProcess(() -> {
      this.err.println(MetroBundle.message("cli.progress.opening", directory));
      final Project project = HeadlessProject.open(directory, this.err, indicator);

      // The finally block closes the project even when measure throws, for example an unknown
      // module, and the exception then reaches run.
      try {
        return this.measure(project, directory, options, profile, metrics, baseline);
      } finally {
        HeadlessProject.close(project);
      }
    }, indicator);
  }

  /**
   * Prints the report on the output stream and returns the exit code from the quality verdict, or
   * ERROR when an output could not be written. It throws CommandException when the scope cannot be
   * built or no metric produced values.
   */
  private @NotNull ExitCode measure(final @NotNull Project project,
                                    final @NotNull Path directory,
                                    final @NotNull CommandOptions options,
                                    final @NotNull MetricsProfile profile,
                                    final @NotNull List<Metric> metrics,
                                    final @Nullable MetricsRun baseline) {
    // Scope errors are thrown before any calculation starts.
    final AnalysisScope scope = scope(project, directory, options.scope());
    final MetricsRun run = new MetricsRun();
    // The scope's display name is read inside a read action
    this.err.println(MetroBundle.message("cli.progress.calculating", metrics.size(), ReadAction.computeBlocking(scope::getDisplayName)));
    // Fills the run in place with the values for the enabled metrics.
    new MetricsRunner(project, scope).calculateMetrics(metrics, run);
    // The origin has to be set before the sameOriginAs check and before the project and scope
    // names are read for the report.
    run.setOrigin(profile.getName(), scope);

    // A baseline from another origin only produces a warning, and the comparison still goes ahead.
    if (baseline != null && !run.sameOriginAs(baseline)) {
      this.err.println(MetroBundle.message("snapshot.other.origin",
          Objects.toString(baseline.getScopeName(), "?"), Objects.toString(baseline.getProjectName(), "?"),
          Objects.toString(run.getScopeName(), "?"), Objects.toString(run.getProjectName(), "?")));
    }
    HotSpotTexts.incompleteMetrics(run, baseline).forEach(this.err::println);
    // The incomplete-metric warnings are printed first, so a run with no results still explains
    // which metrics were missing.
    if (!run.hasResults()) {
      throw new CommandException(MetroBundle.message("profile.metrics.got.no.values", profile.getName()));
    }

    final Acceptances acceptances = ProjectBaseline.acceptancesOf(project);
    final HotSpotReport report = HotSpotFinder.find(run, baseline, profile, acceptances, false);
    this.out.println(MetroBundle.message("cli.report.title", PluginVersion.get()));
    this.out.println(MetroBundle.message("cli.report.project", Objects.toString(run.getProjectName(), "?")));
    this.out.println(MetroBundle.message("cli.report.scope", Objects.toString(run.getScopeName(), "?")));
    this.out.println(MetroBundle.message("cli.report.profile", profile.getName()));
    // A null set of calculated metrics counts as zero.
    this.out.println(MetroBundle.message("cli.report.measured", NumberTexts.formatCount(report.elementCount()),
        NumberTexts.formatCount(Objects.requireNonNullElse(run.getCalculatedMetrics(), Set.of()).size())));

    // The global hot-spot line is printed only when thresholds exist and hot spots were found;
    // otherwise the empty summary is printed.
    this.out.println(report.hasThresholds() && !report.hotSpots().isEmpty() ? HotSpotTexts.globalLine(report) : HotSpotTexts.emptySummary(report));

    // Outputs are written before the verdict is printed, and a failed output does not stop the
    // report.
    final boolean written = this.writeOutputs(run, profile, locator(run, directory), options.outputs());

    final QualityGate.Verdict verdict = QualityGate.judge(run, baseline, profile, options.failOnWarnings(), acceptances);
    if (verdict.accepted() > 0) {
      this.out.println(MetroBundle.message("cli.report.accepted", NumberTexts.formatCount(verdict.accepted()), "stau-metro-baseline.xml"));
    }
    if (!verdict.notCompared().isEmpty()) {
      this.err.println(MetroBundle.message("cli.warning.not-compared", names(verdict.notCompared())));
    }

    // Whether a baseline was given picks both the failure header and the per-line baseline state.
    this.printFailures(run, verdict, baseline != null, options.failOnWarnings());

    // An output that could not be written turns the result into an error
    final ExitCode exitCode = written ? verdict.exitCode() : ExitCode.ERROR;
    this.out.println(result(exitCode));

    return exitCode;
  }

  private static @NotNull AnalysisScope scope(final @NotNull Project project,
                                             final @NotNull Path directory,
                                             final @NotNull CommandOptions.Scope scope) {
    // The switch covers every scope kind and has no default.
    return switch (scope.kind()) {
      case PROJECT -> new AnalysisScope(project);
      case MODULE -> {
        // MODULE and DIRECTORY scopes expect a value. A missing one throws here and reaches run as
        // a failure.
        final String name = Objects.requireNonNull(scope.value());
        final ModuleManager modules = ModuleManager.getInstance(project);
        // The module lookup runs inside a read action.
        final Module module = ReadAction.computeBlocking(() -> modules.findModuleByName(name));
        if (module == null) {
          // The error lists the available module names
          final String names = ReadAction.computeBlocking(() -> Arrays.stream(modules.getModules()).map(Module::getName).sorted().collect(Collectors.joining(", ")));

          throw new CommandException(MetroBundle.message("cli.error.unknown-module", name, names));
        }

        yield new AnalysisScope(module);
      }
      case DIRECTORY -> {
        // A relative value resolves against the project directory, so "src" becomes the project's
        // src folder. An absolute value replaces the project directory entirely.
        final Path path = directory.resolve(Objects.requireNonNull(scope.value())).normalize();
        // Refreshing first lets the file system find directories that appeared after it was last
        // scanned.
        final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
        // Only a directory inside the project content is accepted. A missing path, a plain file,
        // or an excluded or outside directory all end in the same unknown-directory error.
        final PsiDirectory psiDirectory = file != null && file.isDirectory()
            ? ReadAction.computeBlocking(() -> ProjectFileIndex.getInstance(project).isInContent(file)
            ? PsiManager.getInstance(project).findDirectory(file) : null)
            : null;
        if (psiDirectory == null) {
          throw new CommandException(MetroBundle.message("cli.error.unknown-directory", path));
        }

        yield new AnalysisScope(psiDirectory);
      }
    };
  }

  private @NotNull MetricsRun readBaseline(final @NotNull Path file) {
    // The explicit check gives a missing file its own message, distinct from a file that cannot be
    // read.
    if (!Files.isRegularFile(file)) {
      throw new CommandException(MetroBundle.message("cli.error.baseline-missing", file));
    }
    final SnapshotReading reading = SnapshotFile.read(file.toFile());
    final MetricsRun baseline = reading.run();
    // A null run means reading failed. An unsupported format names the format that was found, or
    // "?" if none.
    if (baseline == null) {
      throw new CommandException(reading.failure() == SnapshotReading.Failure.UNSUPPORTED_FORMAT
          ? MetroBundle.message("snapshot.read.unsupported-format", file, Objects.toString(reading.format(), "?"), SnapshotFile.FORMAT)
          : MetroBundle.message("snapshot.read.failed", file));
    }

    // The reading warnings below are informational; the baseline is still returned and used.
    if (!reading.unknownMetrics().isEmpty()) {
      this.err.println(MetroBundle.message("snapshot.reading.unknown-metrics", idList(reading.unknownMetrics())));
    }
    if (reading.unidentifiedMetrics() > 0) {
      this.err.println(MetroBundle.message("snapshot.reading.unidentified-metrics", reading.unidentifiedMetrics()));
    }
    if (!reading.discardedValues().isEmpty()) {
      // Each discarded entry is shown as its key followed by its value in parentheses.
      this.err.println(MetroBundle.message("snapshot.reading.discarded-values",
          idList(reading.discardedValues().entrySet().stream().map(e -> e.getKey() + " (" + e.getValue() + ")").toList())));
    }

    return baseline;
  }

  private static @NotNull String idList(final @NotNull List<String> entries) {
    // The Math.min bound keeps subList in range for lists shorter than the cap.
    final String shown = String.join(", ", entries.subList(0, Math.min(entries.size(), MAX_LISTED_IDS)));

    // With 9 entries, the first 6 are joined and followed by the bundle text for the remaining 3.
    return entries.size() <= MAX_LISTED_IDS
        ? shown
        : shown + MetroBundle.message("snapshot.reading.and-more", entries.size() - MAX_LISTED_IDS);
  }

  private static @NotNull SourceLocator locator(final @NotNull MetricsRun run, final @NotNull Path directory) {
    return new PsiSourceLocator(run, LocalFileSystem.getInstance().findFileByNioFile(directory));
  }

  /**
   * Every output is attempted even after an earlier one fails; the result is false if any of them
   * failed.
   */
  private boolean writeOutputs(final @NotNull MetricsRun run,
                               final @NotNull MetricsProfile profile,
                               final @NotNull SourceLocator locator,
                               final @NotNull List<CommandOptions.Output> outputs) {
    boolean written = true;
    for (final CommandOptions.Output output : outputs) {
      final Path file = path(output.file());
      try {
        final Path parent = file.getParent();
        if (parent != null) {
          // Missing parent directories are created, and existing ones are left as they are.
          Files.createDirectories(parent);
        }
        output.format().write(run, profile, locator, file);
        this.out.println(MetroBundle.message("cli.report.written", file));
      } catch (final IOException | RuntimeException e) {
        // A failed output is reported and marks the run as not written instead of aborting the command
        LOG.warn("The headless metrics command could not write " + file, e);

        // Falls back to the exception's toString when it has no message.
        final String reason = Objects.toString(e.getMessage(), e.toString());
        // Snapshot outputs and export outputs use different failure messages.
        this.err.println(output.format() == OutputFormat.SNAPSHOT
            ? MetroBundle.message("snapshot.save.failed", file, reason)
            : MetroBundle.message("export.failed", file, reason));
        written = false;
      }
    }

    return written;
  }

  /**
   * Prints nothing when the verdict has no failures. Otherwise it prints a header and at most
   * MAX_LISTED lines, plus a count of the rest.
   */
  private void printFailures(final @NotNull MetricsRun run,
                             final @NotNull QualityGate.Verdict verdict,
                             final boolean withBaseline,
                             final boolean failOnWarnings) {
    final List<QualityGate.Failure> failures = verdict.failures();
    if (failures.isEmpty()) {
      return;
    }

    final String count = NumberTexts.formatCount(failures.size());
    // The header prefers the baseline wording, then the warnings wording, then the errors wording.
    this.out.println(withBaseline ? MetroBundle.message("cli.report.failures.baseline", count)
        : failOnWarnings ? MetroBundle.message("cli.report.failures.warnings", count)
        : MetroBundle.message("cli.report.failures.errors", count));
    for (final QualityGate.Failure failure : failures.subList(0, Math.min(failures.size(), MAX_LISTED))) {
      this.out.println(INDENT + failureLine(run, failure, withBaseline));
    }
    if (failures.size() > MAX_LISTED) {
      this.out.println(INDENT + MetroBundle.message("cli.report.failures.more", NumberTexts.formatCount(failures.size() - MAX_LISTED)));
    }
  }

  /**
   * Builds one failure line: the element name at the failure's level, the level's short name and
   * the threshold crossing. With a baseline, the element's state in the baseline is appended.
   */
  static @Nls @NotNull String failureLine(final @NotNull MetricsRun run,
                                          final @NotNull QualityGate.Failure failure,
                                          final boolean withBaseline) {
    final MetricLevel level = failure.level();
    final String element = ElementNames.of(level, run.getResults(level), null, failure.element());
    final String line = MetroBundle.message("cli.report.failure", element, LevelNames.shortName(level), HotSpotTexts.crossing(failure.crossing()));
    if (!withBaseline) {
      return line;
    }

    // The switch covers all baseline states, so a new state needs a new message here.
    final String before = switch (failure.baseline()) {
      case NONE -> MetroBundle.message("cli.report.baseline.none");
      case OK -> MetroBundle.message("cli.report.baseline.ok");
      case WARNING -> MetroBundle.message("cli.report.baseline.warning");
      case ERROR -> MetroBundle.message("cli.report.baseline.error");
    };

    return MetroBundle.message("cli.report.failure.with-baseline", line, before);
  }

  /**
   * Joins the synopsis, description, option lines and exit code lines with newlines. The empty
   * strings produce the blank separator lines.
   */
  static @Nls @NotNull String usage() {
    final String command = "stau-metro";

    return String.join("\n",
        MetroBundle.message("cli.usage.synopsis", command), "",
        MetroBundle.message("cli.usage.description"), "",
        option("<project>", MetroBundle.message("cli.usage.project")),
        option("--profile <profile>", MetroBundle.message("cli.usage.profile", "quick-health-check")),
        option("--scope <scope>", MetroBundle.message("cli.usage.scope")),
        option("--output <file>", MetroBundle.message("cli.usage.output")),
        option("--format <format>", MetroBundle.message("cli.usage.format")),
        option("--baseline <file.met>", MetroBundle.message("cli.usage.baseline")),
        option("--fail-on-warnings", MetroBundle.message("cli.usage.fail-on-warnings")),
        option("-h, --help", MetroBundle.message("cli.usage.help")), "",
        MetroBundle.message("cli.usage.exit-codes"),
        exitCode(ExitCode.OK, MetroBundle.message("cli.usage.exit.0")),
        exitCode(ExitCode.THRESHOLD_EXCEEDED, MetroBundle.message("cli.usage.exit.1")),
        exitCode(ExitCode.WORSE_THAN_BASELINE, MetroBundle.message("cli.usage.exit.2")),
        exitCode(ExitCode.ERROR, MetroBundle.message("cli.usage.exit.3"))
    );
  }

  private static @NotNull String option(final @NotNull String option, final @NotNull String description) {
    // "--profile <profile>" has 19 characters, so it gets 5 spaces of padding and its description
    // starts at column 24. Names of 24 characters or more still get one space.
    return INDENT + option + " ".repeat(Math.max(1, OPTION_WIDTH - option.length())) + description;
  }

  private static @NotNull String exitCode(final @NotNull ExitCode exitCode, final @NotNull String description) {
    // Prints the numeric exit code, two spaces and the description.
    return INDENT + exitCode.code() + "  " + description;
  }

  /**
   * Used for the result line on the output stream after a measured run and on the error stream
   * after a failure.
   */
  static @Nls @NotNull String result(final @NotNull ExitCode exitCode) {
    return switch (exitCode) {
      case OK -> MetroBundle.message("cli.result.ok", exitCode.code());
      case THRESHOLD_EXCEEDED -> MetroBundle.message("cli.result.thresholds", exitCode.code());
      case WORSE_THAN_BASELINE -> MetroBundle.message("cli.result.worse", exitCode.code());
      case ERROR -> MetroBundle.message("cli.result.error", exitCode.code());
    };
  }

  private static @NotNull String names(final @NotNull Collection<Metric> metrics) {
    // Display names are sorted so the warning reads the same on every run.
    return metrics.stream().map(Metric::getDisplayName).sorted().collect(Collectors.joining(", "));
  }

  private static @NotNull Path path(final @NotNull String file) {
    // Same resolution as the project directory: relative to the working directory, then
    // normalized.
    return Path.of(file).toAbsolutePath().normalize();
  }

  /**
   * Runs the action on the event dispatch thread and rethrows its runtime failure on the calling thread.
   */
  private static void inEdt(final @NotNull Runnable action) {
    // Holds a runtime exception thrown on the event dispatch thread so it can be rethrown on the
    // caller's thread.
    final AtomicReference<RuntimeException> failure = new AtomicReference<>();
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        action.run();
      } catch (final RuntimeException e) {
        failure.set(e);
      }
    }, ModalityState.nonModal());
    if (failure.get() != null) {
      throw failure.get();
    }
  }
}
