/*
 * A level table sorts by a header click (again: reversed) and worst first from the column
 * menu, and its name filter narrows the rows.
 */
package stau.metro.ui.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.ui.results.ResultsWindow.AREA;
import static stau.metro.ui.results.ResultsWindow.SUM;

import com.intellij.openapi.project.Project;

import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stau.metro.SampleProjects;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;

/**
 * One project, opened once for the whole class, serves every test here.
 */
class ResultsTableTest {

  private static Project project;

  @BeforeAll
  static void open() {
    project = ResultsWindow.open();
  }

  @AfterAll
  static void close() {
    SampleProjects.close(project);
  }

  @Test
  void sortsAndFilters() {
    MetricsView view = ResultsWindow.show(project, ResultsWindow.quickCheck());
    ResultsTable table = view.getMetricsDisplay().getTable(MetricLevel.METHOD);
    // The column index is looked up on the event dispatch thread because it reads the Swing table
    // model.
    int param = ResultsWindow.onEdt(() -> ResultsWindow.column(ResultsWindow.model(view, MetricLevel.METHOD), "Param"));

    // The first header click puts sum, with the most parameters, on top; the second click reverses
    // the whole order, including the two area() rows.
    clickHeader(table, param);
    assertEquals(List.of(SUM, "demo.Box.Box(", AREA, "demo.Shape.area()"), prefixes(view));
    clickHeader(table, param);
    assertEquals(List.of(AREA, "demo.Shape.area()", "demo.Box.Box(", SUM), prefixes(view));

    // The column menu is built on the event dispatch thread, and its worst-first entry again puts
    // sum on top.
    ResultsWindow.perform(view, ResultsWindow.onEdt(() -> ResultsWindow.item(ColumnMenu.create(project, table, param),
        MetroBundle.message("column.sort.worst.first"))));
    assertEquals(SUM, prefixes(view).getFirst());

    // The filter text "area" keeps only the two area() rows.
    ResultsWindow.run(() -> view.getMetricsDisplay().getFilterField(MetricLevel.METHOD).setText("area"));
    assertEquals(List.of(AREA, "demo.Shape.area()"), prefixes(view));
  }

  /** A left click on the header of the column. */
  private static void clickHeader(ResultsTable table, int column) {
    ResultsWindow.run(() -> {
      var header = table.getTableHeader();
      var cell = header.getHeaderRect(column);
      // A click two pixels inside the header cell lands on that column's header.
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
          cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
    });
  }

  /** The rows of the method table, shortened to the names the test compares. */
  private static List<String> prefixes(MetricsView view) {
    // The rows for sum and the constructor are cut to their prefixes because their full parameter
    // lists are long.
    return ResultsWindow.rows(view, MetricLevel.METHOD).stream()
        .map(row -> row.startsWith(SUM) ? SUM : row.startsWith("demo.Box.Box(") ? "demo.Box.Box(" : row)
        .toList();
  }
}
