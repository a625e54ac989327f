/*
 * Test fixture: opens the sample projects under src/test/resources/projects/ as the headless
 * command does (a copy in a temporary directory, opened by the stand-in IDE) and runs the metrics
 * engine on them.
 */
package stau.metro;

import com.intellij.analysis.AnalysisScope;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import standin.Host;
import stau.metro.core.Metric;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.run.MetricsRunner;

/**
 * Sample projects for tests.
 */
public final class SampleProjects {

  private SampleProjects() {
  }

  /** A fresh copy of the sample project with the name, in a temporary directory. */
  public static @NotNull Path copy(@NotNull String name) {
    try {
      Path source = Path.of(Objects.requireNonNull(SampleProjects.class.getResource("/projects/" + name), name).toURI());
      Path target = Files.createTempDirectory("stau-" + name);
      try (Stream<Path> files = Files.walk(source)) {
        for (Path file : files.toList()) {
          Path copy = target.resolve(source.relativize(file).toString());
          if (Files.isDirectory(file)) {
            Files.createDirectories(copy);
          } else {
            Files.copy(file, copy);
          }
        }
      }
      return target;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Opens a copy of the sample project in the stand-in IDE. */
  public static @NotNull Project open(@NotNull String name) {
    Host.boot();
    return Objects.requireNonNull(ProjectUtil.openOrImport(copy(name), null, true), name);
  }

  /** Closes a project opened by {@link #open}. */
  public static void close(@NotNull Project project) {
    ProjectManager.getInstance().closeAndDispose(project);
  }

  /** Calculates the profile's enabled metrics on the scope, as the headless command does. */
  public static @NotNull MetricsRun measure(@NotNull Project project, @NotNull AnalysisScope scope,
                                            @NotNull MetricsProfile profile) {
    return measure(project, scope, MetricsRunner.enabledMetrics(profile));
  }

  /** Calculates the metrics on the scope, as the headless command does. */
  public static @NotNull MetricsRun measure(@NotNull Project project, @NotNull AnalysisScope scope,
                                            @NotNull List<Metric> metrics) {
    MetricsRun run = new MetricsRun();
    ProgressManager.getInstance().runProcess(
        () -> new MetricsRunner(project, scope).calculateMetrics(metrics, run), new EmptyProgressIndicator());
    return run;
  }
}
