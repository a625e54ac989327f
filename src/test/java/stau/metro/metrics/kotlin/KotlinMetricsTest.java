/*
 * Checks the Kotlin metrics on the sample project "kotlin" (one Kotlin source file, one Kotlin test
 * file, one Java file), against values counted by hand: the idioms per function, class, interface
 * and package, the Kotlin lines and files, and the cyclomatic complexity of a function.
 */
package stau.metro.metrics.kotlin;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stau.metro.SampleProjects;
import stau.metro.core.Metric;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.MetricsRun;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KotlinMetricsTest {

  private static Project project;

  @BeforeAll
  static void open() {
    project = SampleProjects.open("kotlin");
  }

  @AfterAll
  static void close() {
    SampleProjects.close(project);
  }

  @Test
  void idiomsAreCountedPerFunctionClassAndPackage() {
    MetricsRun run = measure("method.not-null-assertions", "method.not-null-assertion-density", "method.safe-calls",
        "method.elvis-operators", "method.lambdas", "method.lambda-depth", "class.not-null-assertions",
        "class.safe-calls", "class.elvis-operators", "class.suspend-functions", "interface.suspend-functions",
        "package.suspend-functions", "package.extension-functions");

    // fetch: id!!.length, id?.trim()?.length ?: length, over 4 lines
    assertEquals(1, value(run, "method.not-null-assertions", "idioms.RepoKt.fetch(String?)"));
    assertEquals(0.25, value(run, "method.not-null-assertion-density", "idioms.RepoKt.fetch(String?)"));
    assertEquals(2, value(run, "method.safe-calls", "idioms.RepoKt.fetch(String?)"));
    assertEquals(1, value(run, "method.elvis-operators", "idioms.RepoKt.String?.orDash()"));
    // first: names?.firstOrNull()?.let { ... }; lengths: map { name -> ... let { ... } }
    assertEquals(2, value(run, "method.safe-calls", "idioms.Repo.first()"));
    assertEquals(1, value(run, "method.lambdas", "idioms.Repo.first()"));
    assertEquals(2, value(run, "method.lambdas", "idioms.Repo.lengths()"));
    assertEquals(2, value(run, "method.lambda-depth", "idioms.Repo.lengths()"));
    assertEquals(1, value(run, "class.not-null-assertions", "idioms.Repo"));
    assertEquals(2, value(run, "class.safe-calls", "idioms.Repo"));
    // The file class holds the top-level functions orDash and fetch.
    assertEquals(2, value(run, "class.elvis-operators", "idioms.RepoKt"));
    assertEquals(1, value(run, "class.suspend-functions", "idioms.Repo"));
    assertEquals(1, value(run, "interface.suspend-functions", "idioms.Source"));
    // fetch, load, read; orDash and the member extension twice
    assertEquals(3, value(run, "package.suspend-functions", "idioms"));
    assertEquals(2, value(run, "package.extension-functions", "idioms"));
  }

  @Test
  void kotlinLinesAndFilesAreCountedBesideJava() {
    MetricsRun run = measure("project.kotlin-lines", "project.kotlin-files", "project.java-lines");

    // Repo.kt: 34 lines, 8 blank; RepoTest.kt: 5 lines, 1 blank; Greeter.java: 8 lines, 1 blank
    assertEquals(30, value(run, "project.kotlin-lines", "project"));
    assertEquals(2, value(run, "project.kotlin-files", "project"));
    assertEquals(7, value(run, "project.java-lines", "project"));
  }

  @Test
  void cyclomaticComplexityCountsIfAndWhenBranchesAndConditions() {
    MetricsRun run = measure("method.cc");

    // 1 + if + && + two when branches besides else
    assertEquals(5, value(run, "method.cc", "idioms.Repo.label(Int, Boolean)"));
  }

  private static MetricsRun measure(String... ids) {
    List<Metric> metrics = Arrays.stream(ids)
        .map(id -> Objects.requireNonNull(MetricsProfileRepository.getInstance().getMetric(id), id))
        .toList();
    return SampleProjects.measure(project, new AnalysisScope(project), metrics);
  }

  private static double value(MetricsRun run, String id, String element) {
    Metric metric = Objects.requireNonNull(MetricsProfileRepository.getInstance().getMetric(id), id);
    Double value = run.getResults(metric.getLevel()).getValueForMetric(metric, element);
    return Objects.requireNonNull(value, () -> id + " of " + element);
  }
}
