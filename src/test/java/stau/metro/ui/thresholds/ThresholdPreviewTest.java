/*
 * Checks the live preview of the thresholds dialog: a warning limit typed into the editor changes
 * the count of the run's values it flags, at once, and choosing the custom mode again keeps it.
 */
package stau.metro.ui.thresholds;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import stau.metro.SampleProjects;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.run.MetricsResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ThresholdPreviewTest {

  @Test
  void aThresholdTypedInTheEditorChangesThePreviewCounts() {
    Project project = SampleProjects.open("shop");
    try {
      Metric cc = MetricsProfileRepository.getInstance().getMetric("method.cc");
      MetricsResult methods = SampleProjects.measure(project, new AnalysisScope(project), List.of(cc))
          .getResults(MetricLevel.METHOD);
      Collection<Double> values = methods.getValuesByElement(cc).values();
      MetricInstance instance = new MetricInstance(cc);
      instance.setEnabled(true);
      ThresholdDialog dialog = new ThresholdDialog(project, "Shop", List.of(instance), methods);
      ThresholdEditorPanel editor = dialog.editor();

      // The reference limit (above 10) flags none of the sample's methods.
      assertEquals("Warning: 0 of " + values.size() + " elements", editor.preview().warningCountText());
      editor.modeBox(Side.ABOVE, ThresholdLevel.WARNING).setSelectedItem(ThresholdEditorPanel.Mode.CUSTOM);
      editor.valueField(Side.ABOVE, ThresholdLevel.WARNING).setText("1");
      long above = values.stream().filter(value -> value > 1).count();
      assertNotEquals(0, above);
      assertEquals("Warning: " + above + " of " + values.size() + " elements", editor.preview().warningCountText());
      // Choosing the custom mode again keeps the typed limit.
      editor.modeBox(Side.ABOVE, ThresholdLevel.WARNING).setSelectedItem(ThresholdEditorPanel.Mode.CUSTOM);
      assertEquals("1", editor.valueField(Side.ABOVE, ThresholdLevel.WARNING).getText());
      dialog.close(DialogWrapper.CANCEL_EXIT_CODE);
    } finally {
      SampleProjects.close(project);
    }
  }
}
