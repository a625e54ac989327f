/*
 * Checks the explanation of a metric (the column menu's Explain action) and its header tooltip:
 * both are built from the catalog concept, its thresholds and references, and the bundles.
 */
package stau.metro.help;

import java.util.Objects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import stau.metro.profile.MetricsProfileRepository;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host is booted once before the repository is asked for metrics or profiles.
 */
class MetricHelpRendererTest {

  @BeforeAll
  static void boot() {
    Host.boot();
  }

  @Test
  void explanationHoldsTheConceptThresholdsAndReferences() {
    // A metric missing from the catalog fails here, rather than inside the renderer.
    var metric = Objects.requireNonNull(MetricsProfileRepository.getInstance().getMetric("method.cc"));

    var html = MetricHelpRenderer.explanation(metric);

    // The heading is built from the metric's own display name and abbreviation, so the test does
    // not hard-code them.
    assertTrue(html.contains("<h2>" + metric.getDisplayName() + " (" + metric.getAbbreviation() + ")</h2>"), html);
    for (var section : new String[] {"What it measures", "Why it matters", "How to read it", "Thresholds"}) {
      assertTrue(html.contains("<h3>" + section + "</h3>"), section);
    }
    // The threshold line joins the direction and the two limits, 10 and 20, with middle dots, and
    // escapes > as &gt;.
    assertTrue(html.contains("<h3>Thresholds</h3><p>Higher is worse \u00b7 warning &gt; 10 \u00b7 error &gt; 20</p>"), html);
    assertTrue(html.contains("href=\"https://en.wikipedia.org/wiki/Cyclomatic_complexity\""), html);
  }

  @Test
  void headerTooltipNamesTheEffectiveThresholdsAndPointsToTheExplanation() {
    var repository = MetricsProfileRepository.getInstance();
    var profile = Objects.requireNonNull(repository.getPrebuiltProfile("quick-health-check"));
    // The tooltip is built from the prebuilt profile's instance of the metric, whose effective
    // limits are again warning above 10 and error above 20.
    var instance = profile.getMetricInstance(repository.getMetric("method.cc"));

    var tooltip = MetricHelpRenderer.headerTooltip(instance);

    assertTrue(tooltip.contains("<br>Higher is worse \u00b7 warning &gt; 10 \u00b7 error &gt; 20<br>"), tooltip);
    // The tooltip points the reader to the column menu, where the explanation is opened.
    assertTrue(tooltip.contains("column menu"), tooltip);
  }
}
