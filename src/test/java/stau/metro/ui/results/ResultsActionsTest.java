/*
 * Accepting a finding from the cell menu hides it and stores it in the project's
 * baseline; the export dialog writes the chosen format and content; edited thresholds refresh the
 * results tab.
 */
package stau.metro.ui.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stau.metro.ui.results.ResultsWindow.SUM;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UserAnswers;
import stau.metro.SampleProjects;
import stau.metro.baseline.ProjectBaseline;
import stau.metro.core.MetricLevel;
import stau.metro.export.CsvSeparator;
import stau.metro.export.ExportContent;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;
import stau.metro.ui.thresholds.ThresholdDialog;

/**
 * Each test gets a fresh copy of the sample project "results", opened before it and closed after
 * it, so a baseline entry or edit made by one test does not reach the next.
 */
class ResultsActionsTest {

  private Project project;

  @BeforeEach
  void open() {
    project = ResultsWindow.open();
  }

  @AfterEach
  void close() {
    // The dialog answer is cleared here as well as closed over, so a handler set by a test that
    // failed early cannot answer a dialog in a later test.
    UserAnswers.setAnswer(null);
    SampleProjects.close(project);
  }

  /** The summary lists hot spots (rather than its message that there are none). */
  private static boolean listsHotSpots(MetricsView view) {
    // A null message text means the summary panel lists entries instead of its message that there
    // are none.
    return ResultsWindow.onEdt(() -> view.getMetricsDisplay().getSummaryPanel().messageText() == null);
  }

  @Test
  void acceptedFindingIsHiddenAndInBaseline() throws IOException {
    MetricsView view = ResultsWindow.show(project, ResultsWindow.quickCheck());
    assertTrue(listsHotSpots(view));
    // The method table's rows are read so the row of sum, the method with eight parameters over
    // the warning limit of 7, can be found by its prefix; orElseThrow fails the test if it is
    // missing.
    List<String> rows = ResultsWindow.rows(view, MetricLevel.METHOD);
    int row = IntStream.range(0, rows.size()).filter(i -> rows.get(i).startsWith(SUM)).findFirst().orElseThrow();
    // The cell menu is built on the event dispatch thread from the table's own mouse listener, for
    // the sum row and the Param column, as a right click on that cell would build it.
    var menu = ResultsWindow.onEdt(() -> {
      ResultsTable table = view.getMetricsDisplay().getTable(MetricLevel.METHOD);
      var listener = (MetricTableMouseListener) Arrays.stream(table.getMouseListeners())
          .filter(MetricTableMouseListener.class::isInstance).findFirst().orElseThrow();
      return listener.menu(row, ResultsWindow.column(ResultsWindow.model(view, MetricLevel.METHOD), "Param"));
    });
    // The acceptance dialog is answered by typing "legacy" into its first text field and
    // confirming; that reason is then looked for in the baseline file.
    UserAnswers.setAnswer(dialog -> {
      textField(dialog.getContentPanel()).setText("legacy");
      return true;
    });
    // Waiting for the tab to be idle after the action lets the hidden finding show in the rows
    // before they are checked.
    ResultsWindow.perform(view, ResultsWindow.item(menu, MetroBundle.message("baseline.accept.action")));
    ResultsWindow.idle(view);

    // Exactly one acceptance must be stored, and the baseline file under .idea must contain the
    // typed reason.
    assertEquals(1, ProjectBaseline.acceptancesOf(project).size());
    assertTrue(Files.readString(Path.of(project.getBasePath(), ".idea", ProjectBaseline.FILE_NAME)).contains("legacy"));
    assertFalse(listsHotSpots(view), "the accepted finding is no hot spot");
    // With only warnings shown, an empty method table proves the accepted finding no longer counts
    // as a warning; the second toggle at the end switches the view back.
    ResultsWindow.perform(view, new ToggleOnlyWarningsAction(view));
    ResultsWindow.idle(view);
    assertEquals(List.of(), ResultsWindow.rows(view, MetricLevel.METHOD));
    ResultsWindow.perform(view, new ToggleOnlyWarningsAction(view));
  }

  /**
   * Searches depth first and returns the first JTextField found, or null when there is none, in
   * which case the answer above fails with a NullPointerException.
   */
  private static JTextField textField(Container container) {
    for (Component child : container.getComponents()) {
      // A text field is returned as soon as it is met, before any of its own children are
      // searched.
      JTextField field = child instanceof JTextField text ? text
          : child instanceof Container inner ? textField(inner) : null;
      if (field != null) {
        return field;
      }
    }
    return null;
  }

  @Test
  void exportWritesChosenFormatAndContent(@TempDir Path dir) throws IOException {
    MetricsView view = ResultsWindow.show(project, ResultsWindow.quickCheck());
    Path file = dir.resolve("methods.csv");
    // The file chooser is answered with this path, and the export dialog's answer picks the
    // semicolon separator and the summary content.
    UserAnswers.chooseFile(file);
    UserAnswers.setAnswer(dialog -> {
      ExportDialog export = (ExportDialog) dialog;
      export.separatorCombo().setItem(CsvSeparator.SEMICOLON);
      export.contentButton(ExportContent.SUMMARY).setSelected(true);
      return true;
    });
    ResultsWindow.perform(view, new ExportResultsAction());
    // The test waits for the file to appear because the export is not finished when perform
    // returns.
    ResultsWindow.await(() -> Files.exists(file));

    // The hot-spot summary, one line per hot spot below the header, separated by semicolons.
    List<String> lines = Files.readAllLines(file);
    // Two lines are expected, the header and the single hot spot sum; the file content is the
    // failure message.
    assertEquals(2, lines.size(), String.join("\n", lines));
    // The header has six semicolon-separated columns.
    assertEquals(6, lines.getFirst().split(";").length);
    // The element sits between two separators and is written as its full signature with eight int
    // parameters.
    assertTrue(lines.get(1).contains(";demo.Box.sum(int, int, int, int, int, int, int, int);"), lines.get(1));
  }

  @Test
  void editedThresholdRefreshesTab() throws IOException {
    var repository = MetricsProfileRepository.getInstance();
    // A copy of the prebuilt profile, under a newly generated name, takes the edited threshold, so
    // the shared quick check profile is left unchanged; the finally block deletes the copy.
    MetricsProfile profile = repository.duplicateProfile(ResultsWindow.quickCheck(),
        repository.generateNewProfileName("Results test", null), null);
    try {
      MetricsView view = ResultsWindow.show(project, profile);
      assertTrue(listsHotSpots(view));
      // The method tab is selected before the thresholds action runs, so that tab is the one in
      // view when the dialog opens.
      ResultsWindow.run(() -> view.getMetricsDisplay().getTabbedPane()
          .setSelectedComponent(view.getMetricsDisplay().tabOf(MetricLevel.METHOD)));
      // The dialog is answered by raising the warning limit above for method.parameters to 9, so
      // sum's eight parameters no longer exceed it.
      UserAnswers.setAnswer(dialog -> {
        ((ThresholdDialog) dialog).editedMetrics().stream()
            .filter(instance -> instance.getMetric().getId().equals("method.parameters"))
            .forEach(instance -> instance.setThreshold(Side.ABOVE, ThresholdLevel.WARNING, new ThresholdSetting.Custom(9)));
        return true;
      });
      ResultsWindow.perform(view, new EditThresholdsAction(view));
      ResultsWindow.idle(view);
      assertFalse(listsHotSpots(view), "eight parameters are within the new limit");
    } finally {
      repository.deleteProfile(profile);
    }
  }
}
