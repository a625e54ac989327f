/*
 * Test fixture: the shop sample project (src/test/resources/projects/shop) opened once and
 * measured once with every metric the providers define, as the headless command measures it, its
 * origin set as for a profile named "All metrics". The tests of the metric families and of what
 * reads a run share this one run.
 */
package stau.metro;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.Host;
import stau.metro.core.Metric;
import stau.metro.core.MetricProvider;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.MetricsResult.Fraction;
import stau.metro.run.MetricsRun;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The shop sample and its measured values.
 */
public final class MeasuredShop {

  private static @Nullable Project project;
  private static @Nullable MetricsRun run;

  private MeasuredShop() {
  }

  /** The opened sample; it stays open while the tests run. */
  public static synchronized @NotNull Project project() {
    if (project == null) {
      project = SampleProjects.open("shop");
    }
    return project;
  }

  /** The run of every known metric on the whole project. */
  public static synchronized @NotNull MetricsRun run() {
    if (run == null) {
      Project opened = project();
      List<Metric> metrics = new ArrayList<>();
      for (MetricProvider provider : MetricProvider.EXTENSION_POINT_NAME.getExtensionList()) {
        metrics.addAll(provider.getMetrics());
      }
      AnalysisScope scope = new AnalysisScope(opened);
      run = SampleProjects.measure(opened, scope, metrics);
      run.setOrigin("All metrics", scope);
    }
    return run;
  }

  /** The metric of that id. */
  public static @NotNull Metric metric(@NotNull String id) {
    Host.boot();
    return Objects.requireNonNull(MetricsProfileRepository.getInstance().getMetric(id), id);
  }

  /** The numerator and denominator the run holds for the metric and row; fails when it holds none. */
  public static @NotNull Fraction fraction(@NotNull String metricId, @NotNull String row) {
    Metric metric = metric(metricId);
    Fraction fraction = run().getResults(metric.getLevel()).getFractionForMetric(metric, row);
    assertNotNull(fraction, metricId + " of " + row);
    return fraction;
  }

  /** The value the run holds for the metric and row; fails when it holds none. */
  public static double value(@NotNull String metricId, @NotNull String row) {
    Double value = fraction(metricId, row).value();
    assertNotNull(value, metricId + " of " + row);
    return value;
  }
}
