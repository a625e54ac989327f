/*
 * Shows a results table's total and average rows in a second, headerless table. That table sits in
 * its own viewport inside a bordered panel. FooterModel reads the main table's current model on
 * every call, so after that model changes, refresh must be called to fire a data change, copy the
 * row height and show or hide the panel. follow must be called once the footer sits in its
 * viewport; it links horizontal scrolling both ways and keeps the panel's side insets equal to the
 * gaps around the table's viewport. Tooltips come per metric cell, and the footer has its own
 * accessible name.
 */
package stau.metro.ui.results;

import com.intellij.ui.JBColor;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;

/**
 * The summary rows of a results tab, the total and the average, shown in a separate table below the main one.
 * <p>
 * The footer shares the column model of the main table, so it gets its columns, widths and resizing for free. Its
 * header is dropped so that no second copy of the column titles is shown, and its viewport is scrolled sideways in step
 * with the main table.
 */
final class ResultsFooter extends JBTable {

  // The footer rows: row 0 is the total, row 1 the average.
  static final int TOTAL_ROW = 0;
  static final int AVERAGE_ROW = 1;

  /**
   * The main table: its model supplies the values, and its row height is copied on refresh.
   */
  private final ResultsTable table;
  private final JPanel pane = new JPanel(new BorderLayout());
  /**
   * The top separator, kept as the outer part of every compound border that fitTo builds.
   */
  private final Border line = JBUI.Borders.customLineTop(JBColor.border());
  /**
   * The last insets applied by fitTo, so unchanged gaps skip the border rebuild and the
   * revalidation.
   */
  private int leftGap = 0;
  private int rightGap = 0;

  ResultsFooter(@NotNull ResultsTable table) {
    super(new FooterModel(table), table.getColumnModel());
    this.table = table;
    setTableHeader(null);
    // Auto-resize is off, so the footer never redistributes the shared column widths to fit its
    // own width.
    setAutoResizeMode(AUTO_RESIZE_OFF);
    // A bare viewport rather than a scroll pane, so the footer has no scroll bars of its own; its
    // position is driven from the table through follow.
    var viewport = new JViewport();
    viewport.setView(this);
    pane.add(viewport, BorderLayout.CENTER);
    pane.setBorder(line);
    pane.setVisible(false);
  }

  /**
   * The component to add under the table, kept in sync by {@link #follow}.
   * Hidden until {@link #refresh} finds rows to show, so a fresh or empty tab does not show an empty footer.
   */
  @NotNull
  JComponent getPane() {
    return pane;
  }

  /**
   * Keeps the footer scrolled sideways in step with the table and inset to match the table's viewport.
   */
  void follow(@NotNull JScrollPane tableScrollPane) {
    var tableViewport = tableScrollPane.getViewport();
    // The parent is the viewport made in the constructor, so this cast holds while the footer
    // stays inside it.
    var footerViewport = (JViewport)getParent();
    // Scrolling is linked in both directions; copySideways writes only when x differs, which stops
    // the two listeners from bouncing the same change back and forth.
    tableViewport.addChangeListener(e -> {
      copySideways(tableViewport, footerViewport);
      // Insets are refitted on every change of the table viewport, not only when the scroll pane
      // is resized.
      fitTo(tableScrollPane);
    });
    footerViewport.addChangeListener(e -> copySideways(footerViewport, tableViewport));
    tableScrollPane.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        fitTo(tableScrollPane);
      }
    });
    // Applies the initial insets before any event arrives.
    fitTo(tableScrollPane);
  }

  private static void copySideways(JViewport from, JViewport to) {
    // Only the horizontal position is copied; each viewport keeps its own vertical position.
    var state = from.getViewPosition();
    if (to.getViewPosition().x != state.x) {
      to.setViewPosition(new Point(state.x, to.getViewPosition().y));
    }
  }

  /**
   * Insets the pane by the gaps left and right of the table's viewport, so the footer columns stay aligned with the
   * table's.
   */
  private void fitTo(JScrollPane tableScrollPane) {
    var viewport = tableScrollPane.getViewport();
    // Example: a scroll pane 500 wide, with its viewport at x 2 and 480 wide, gives left 2 and
    // right 500 - 2 - 480 = 18; negative results are clamped to 0.
    int left = Math.max(0, viewport.getX());
    int right = Math.max(0, tableScrollPane.getWidth() - viewport.getX() - viewport.getWidth());
    if (left == leftGap && right == rightGap) return;

    leftGap = left;
    rightGap = right;
    // The top line sits outside and the empty insets inside, so the line still spans the full
    // width while the columns shift inward.
    pane.setBorder(BorderFactory.createCompoundBorder(line, BorderFactory.createEmptyBorder(0, left, 0, right)));
    pane.revalidate();
  }

  /**
   * Reloads the summary rows, matches the table's row height and shows the pane exactly when there are rows.
   */
  void refresh() {
    ((FooterModel)getModel()).fireTableDataChanged();
    // Copied on each refresh so that the summary rows match the height of the table's rows.
    setRowHeight(table.getRowHeight());
    // The row count is two only for a MetricTableModel with summary rows, so the panel also hides
    // for any other model.
    pane.setVisible(getRowCount() > 0);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    // The full preferred size is returned instead of JTable's fixed default, so the panel's layout
    // gives both rows exactly their height.
    return getPreferredSize();
  }

  @Override
  public @Nullable String getToolTipText(@NotNull MouseEvent event) {
    Point p = event.getPoint();
    // A metric-cell tooltip wins; elsewhere, the table's default tooltip is used.
    String text = cellTooltip(rowAtPoint(p), columnAtPoint(p));
    return text != null ? text : super.getToolTipText(event);
  }

  /**
   * The tooltip of a metric cell of a summary row, or {@code null} for the element columns and outside the cells.
   */
  @Nullable
  @Nls
  String cellTooltip(int row, int column) {
    // Negative indices come from points outside any cell, and a table without a MetricTableModel
    // has no metric columns to describe.
    if (row < 0 || column < 0 || !(table.getModel() instanceof MetricTableModel model)) return null;
    // The view column is converted to a model index because the shared column model can reorder
    // the columns.
    int modelColumn = convertColumnIndexToModel(column);
    if (model.isElementColumn(modelColumn)) return null;

    // The last argument is true only for the average row.
    return MetricCellRenderer.diffText(model.getMetricForColumn(modelColumn).getMetric(),
                                       getValueAt(row, column), row == AVERAGE_ROW);
  }

  @Override
  public AccessibleContext getAccessibleContext() {
    // Created once on first request and cached in the inherited field, so that the overridden
    // accessible name is used.
    if (accessibleContext == null) {
      accessibleContext = new AccessibleJBTable() {
        @Override
        public String getAccessibleName() {
          return MetroBundle.message("ui.table.footer.name");
        }
      };
    }
    return accessibleContext;
  }

  /**
   * The total and average rows of the table's metric model, with the model's columns.
   */
  private static final class FooterModel extends AbstractTableModel implements MetricRows {
    private final ResultsTable table;

    FooterModel(ResultsTable table) {
      this.table = table;
    }

    private @Nullable MetricTableModel model() {
      // The model is looked up on every call, so the footer follows a model that is later replaced
      // on the table.
      return table.getModel() instanceof MetricTableModel m ? m : null;
    }

    @Override
    public int getRowCount() {
      var model = model();
      return model != null && model.hasSummaryRows() ? 2 : 0;
    }

    @Override
    public int getColumnCount() {
      var model = model();
      return model == null ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
      var model = model();
      return model == null ? super.getColumnName(column) : model.getColumnName(column);
    }

    @Override
    public @Nullable Object getValueAt(int row, int column) {
      var model = model();
      // The column comes first, and the row maps to a flag: true for the total row, false for the
      // average row.
      return model == null ? null : model.getSummaryValueAt(column, row == TOTAL_ROW);
    }

    @Override
    public boolean isTotalRow(int row) {
      return row == TOTAL_ROW;
    }

    @Override
    public boolean isAverageRow(int row) {
      return row == AVERAGE_ROW;
    }

    @Override
    public @Nullable Icon getElementIcon(int row) {
      // Summary rows have no element icon, and getElementText passes the label through unchanged.
      return null;
    }

    @Override
    public String getElementText(int row, String label) {
      return label;
    }
  }
}
