/*
 * A calculation started by the launcher opens a results tab in the tool window whose summary and
 * level tables hold the computed values; repeating it opens another.
 */
package stau.metro.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stau.metro.core.MetricLevel.CLASS;
import static stau.metro.core.MetricLevel.INTERFACE;
import static stau.metro.core.MetricLevel.METHOD;
import static stau.metro.core.MetricLevel.MODULE;
import static stau.metro.core.MetricLevel.PACKAGE;
import static stau.metro.core.MetricLevel.PROJECT;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.ActionMenus;
import standin.ComponentDataContext;
import stau.metro.SampleProjects;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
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
      assertEquals(Stream.concat(Stream.of(MetroBundle.message("summary.tab")),
              Stream.of(PROJECT, MODULE, PACKAGE, CLASS, INTERFACE, METHOD).map(LevelNames::longName)).toList(),
          ResultsWindow.tabTitles(view));
      assertEquals(8.0, ResultsWindow.value(view, METHOD, ResultsWindow.SUM, "Param"));
      assertEquals(2.0, ResultsWindow.value(view, METHOD, "demo.Box.Box(", "Param"));
      assertEquals(11.0, ResultsWindow.footer(view, METHOD, "NCLOC", true));
      assertEquals(2.75, ResultsWindow.footer(view, METHOD, "NCLOC", false));
      assertEquals(List.of("demo.Box"), ResultsWindow.rows(view, CLASS));
      assertTrue(view.isSummarySelected(), "the summary shows the hot spot");

      // Repeat Last Calculation runs the same request again, into a second tab.
      var toolWindow = ToolWindowManager.getInstance(project).getToolWindow(MetricsView.TOOL_WINDOW_ID);
      ResultsWindow.run(() -> ActionMenus.perform(new RepeatLastCalculationAction(),
          new ComponentDataContext(toolWindow.getComponent())));
      ResultsWindow.await(() -> toolWindow.getContentManager().getContentCount() == 2);
      assertEquals(8.0, ResultsWindow.value(ResultsWindow.selected(project), METHOD, ResultsWindow.SUM, "Param"));
    } finally {
      SampleProjects.close(project);
    }
  }
}
