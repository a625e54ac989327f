/*
 * Supplies the language-neutral metrics and their prebuilt profiles. getMetrics gathers the
 * file-type, general module and general project metrics. getPrebuiltProfiles bundles a quick
 * health check built from that same list with fixed code-size and file-count selections. Every
 * call builds new lists and profiles, and nothing is cached between calls.
 */
package stau.metro.metrics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricProvider;
import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.metrics.filetypes.FileTypeMetrics;
import stau.metro.metrics.modules.ModuleMetrics;
import stau.metro.metrics.project.ProjectMetrics;
import stau.metro.profile.QuickHealthCheckProfile;

/**
 * The default {@link MetricProvider}.
 */
public class DefaultMetricProvider implements MetricProvider {

  /**
   * Creates the {@link PrebuiltMetricProfile} for code size measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createCodeSizeProfile()
  {
    // Pairs each measure across the levels that have it: file type, module and project. The name
    // is the same one the Java provider gives its code-size profile, so the name alone does not
    // tell the two apart.
    return PrebuiltMetricProfile.of("lines-of-code",
        FileTypeMetrics.COMMENT_LINES_OF_CODE,
        ModuleMetrics.COMMENT_LINES_OF_CODE,
        ProjectMetrics.COMMENT_LINES_OF_CODE,

        FileTypeMetrics.LINES_OF_CODE,
        ModuleMetrics.LINES_OF_CODE,
        ProjectMetrics.LINES_OF_CODE,

        ModuleMetrics.LINES_OF_HTML,
        ProjectMetrics.LINES_OF_HTML,

        ModuleMetrics.LINES_OF_PRODUCT_CODE,
        ProjectMetrics.LINES_OF_PRODUCT_CODE,

        ModuleMetrics.LINES_OF_TEST_CODE,
        ProjectMetrics.LINES_OF_TEST_CODE,

        ModuleMetrics.LINES_OF_XML,
        ProjectMetrics.LINES_OF_XML,

        FileTypeMetrics.NON_COMMENT_LINES_OF_CODE,

        ModuleMetrics.SOURCE_LINES_OF_CODE,
        ModuleMetrics.SOURCE_LINES_OF_CODE_PRODUCT,
        ProjectMetrics.SOURCE_LINES_OF_CODE_PRODUCT,
        ProjectMetrics.SOURCE_LINES_OF_CODE,
        ModuleMetrics.SOURCE_LINES_OF_CODE_TEST,
        ProjectMetrics.SOURCE_LINES_OF_CODE_TEST
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for file count measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createFileCountProfile()
  {
    // Lists only the general file counts; Java file counts are in the Java provider's profile of
    // the same name.
    return PrebuiltMetricProfile.of("file-count",
        FileTypeMetrics.NUM_FILES,
        ModuleMetrics.NUM_FILES,
        ProjectMetrics.NUM_FILES,
        ModuleMetrics.NUM_HTML_FILES,
        ProjectMetrics.NUM_HTML_FILES,
        ProjectMetrics.NUM_MODULES_IN_PROJECT,
        ModuleMetrics.NUM_XML_FILES,
        ProjectMetrics.NUM_XML_FILES
    );
  }

  /**
   * @return All Metro {@link Metric}s.
   */
  @Override
  public @NotNull List<Metric> getMetrics()
  {
    // The summed literal only presizes the list, which still grows if the three groups hold more;
    // order is file-type, then module, then project.
    List<Metric> metrics = new ArrayList<>(21 + 5 + 13);

    metrics.addAll(FileTypeMetrics.ALL);
    metrics.addAll(ModuleMetrics.GENERAL);
    metrics.addAll(ProjectMetrics.GENERAL);

    return metrics;
  }

  /**
   * @return All Metro {@link PrebuiltMetricProfile}s.
   */
  @Override
  public @NotNull List<PrebuiltMetricProfile> getPrebuiltProfiles()
  {
    // getMetrics runs again here, so the quick health check always sees exactly the metrics this
    // provider reports; List.of gives an unmodifiable list.
    return List.of(
        QuickHealthCheckProfile.create(this.getMetrics()),

        createCodeSizeProfile(),

        createFileCountProfile()
    );
  }

}
