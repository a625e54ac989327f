/*
 * Job 3: a calculation started by the launcher opens a results tab in the tool window whose
 * summary and level tables hold the computed values.
 */
package stau.metro.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.junit.jupiter.api.Test;

import stau.metro.SampleProjects;
import stau.metro.core.MetricLevel;
import stau.metro.ui.results.MetricsView;
import stau.metro.ui.results.ResultsWindow;

class CalculateMetricsTest {

  @Test
  void runOpensResultsTab() {
    Project project = ResultsWindow.open();
    try {
      ResultsWindow.run(() -> MetricsLauncher.launch(project, new AnalysisScope(project), ResultsWindow.quickCheck(), false));
      MetricsView view = ResultsWindow.selected(project);

      // The level tabs keep the order they start with: project down to method.
      assertEquals(List.of("Summary", "Project", "Module", "Package", "Class", "Interface", "Method"),
          ResultsWindow.tabTitles(view));
      assertEquals(8.0, ResultsWindow.value(view, MetricLevel.METHOD, ResultsWindow.SUM, "Param"));
      assertEquals(2.0, ResultsWindow.value(view, MetricLevel.METHOD, "demo.Box.Box(", "Param"));
      assertEquals(List.of("demo.Box"), ResultsWindow.rows(view, MetricLevel.CLASS));
      assertTrue(view.isSummarySelected(), "the summary shows the hot spot");
    } finally {
      SampleProjects.close(project);
    }
  }
}
