/*
 * A rerun compared with the run before, a saved snapshot compared with a later run, and a
 * comparison with the previous run of the history all show the changed values side by side.
 */
package stau.metro.ui.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.ui.results.ResultsWindow.AREA;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UserAnswers;
import stau.metro.SampleProjects;
import stau.metro.core.MetricLevel;
import stau.metro.run.RunHistory;

/**
 * Each test starts from a new project copy with a tab already calculated using the quick check
 * profile.
 */
class ResultsCompareTest {

  /** The cyclomatic complexity of area() after the edit, beside the one before. */
  private static final Pair<Double, Double> CHANGED = Pair.create(2.0, 1.0);

  private Project project;
  private MetricsView view;

  @BeforeEach
  void show() {
    project = ResultsWindow.open();
    view = ResultsWindow.show(project, ResultsWindow.quickCheck());
  }

  @AfterEach
  void close() {
    SampleProjects.close(project);
  }

  /** Gives area() a second path. */
  private void editArea() {
    // Adding an if before the return gives area() a second path, raising its cyclomatic complexity
    // from 1.0 to 2.0.
    ResultsWindow.edit(project, "src/main/java/demo/Box.java", "return width * height;",
        "if (width < 0) {\n      return 0;\n    }\n    return width * height;");
  }

  private Object areaComplexity() {
    // While a comparison is shown, the cell holds a pair of the new and the old value; otherwise
    // it holds the plain value, such as 2.0.
    return ResultsWindow.value(view, MetricLevel.METHOD, AREA, "CC");
  }

  @Test
  void rerunAndCompare() {
    editArea();
    // Recalculates after the edit and compares the result with the run before it, so the cell
    // shows (2.0, 1.0).
    ResultsWindow.perform(view, new RecalculateAndCompareResultsAction());
    ResultsWindow.idle(view);
    assertEquals(CHANGED, areaComplexity());
  }

  @Test
  void snapshotSavedAndCompared(@TempDir Path dir) throws IOException {
    Path snapshot = dir.resolve("before.met");
    // The chooser is answered without an extension, and the snapshot is then expected at
    // before.met.
    UserAnswers.chooseFile(dir.resolve("before"));
    ResultsWindow.perform(view, new CreateSnapshotAction(view, project));
    ResultsWindow.await(() -> Files.exists(snapshot));

    editArea();
    // A plain update recalculates without comparing, so the cell holds only the new value 2.0.
    ResultsWindow.perform(view, view.updateAction());
    ResultsWindow.idle(view);
    assertEquals(2.0, areaComplexity());

    UserAnswers.chooseFile(snapshot);
    ResultsWindow.perform(view, new CompareWithSnapshotResultsAction());
    // Waiting for the diff overlay, and then for the tab to be idle, makes sure the comparison is
    // in the rows before they are read.
    ResultsWindow.await(view::hasDiffOverlay);
    ResultsWindow.idle(view);
    assertEquals(CHANGED, areaComplexity());

    // Removing the diff brings back the plain value of the latest run.
    ResultsWindow.perform(view, new RemoveDiffAction(view));
    ResultsWindow.idle(view);
    assertEquals(2.0, areaComplexity());
  }

  @Test
  void compareWithPreviousRun() {
    RunHistory history = RunHistory.getInstance(project);
    ResultsWindow.perform(view, view.updateAction());
    // Each calculation adds one history entry; waiting for the count keeps the first run recorded
    // before the source is edited.
    ResultsWindow.await(() -> history.entries().size() == 1);
    editArea();
    ResultsWindow.perform(view, new RecalculateResultsAction());
    ResultsWindow.await(() -> history.entries().size() == 2);
    ResultsWindow.idle(view);

    // The previous history entry is the run from before the edit, so the change shows as (2.0,
    // 1.0).
    ResultsWindow.perform(view, new CompareWithPreviousResultsAction());
    ResultsWindow.await(view::hasDiffOverlay);
    ResultsWindow.idle(view);
    assertEquals(CHANGED, areaComplexity());
  }
}
