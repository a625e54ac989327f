/*
 * Shows RankingRow entries as a table. Column 0 holds the display text, column 1 a bar drawn by
 * BarCellRenderer, and the remaining columns the row's texts, right-aligned. A left double-click,
 * Enter or F4 passes the row's name to navigator; when it returns false, a warning balloon appears
 * at the row. The table and its Model share one rows list, and view indices are always converted
 * to model indices before lookup.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;

public final class RankingTable extends JBTable {

  private static final int BALLOON_FADEOUT_MS = 3000;

  private final List<RankingRow> rows;
  /**
   * Receives RankingRow.name, not display, and returns whether it could open it.
   */
  private final Predicate<String> navigator;

  public RankingTable(@NotNull @Nls String elementHeader, @NotNull List<String> textHeaders,
                      @NotNull List<RankingRow> rows, @NotNull Predicate<String> navigator) {
    super(new Model(elementHeader, textHeaders, rows));
    this.rows = rows;
    this.navigator = navigator;
    // Common scale for all bars, e.g. bars 3, -7 and 5 give 7; an empty list gives 0.
    final double barMax = rows.stream().mapToDouble(row -> Math.abs(row.bar())).max().orElse(0);
    final TableColumnModel columns = getColumnModel();
    // Columns 0 and 1 always exist because the model reports 2 plus the number of text headers.
    columns.getColumn(0).setPreferredWidth(JBUI.scale(320));
    columns.getColumn(1).setPreferredWidth(JBUI.scale(160));
    columns.getColumn(1).setCellRenderer(new BarCellRenderer(barMax));
    final DefaultTableCellRenderer rightAligned = new DefaultTableCellRenderer();
    rightAligned.setHorizontalAlignment(SwingConstants.RIGHT);
    for (int column = 2; column < columns.getColumnCount(); column++) {
      columns.getColumn(column).setCellRenderer(rightAligned);
    }
    setShowGrid(false);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        // rowAtPoint gives -1 below the last row, so clicks on empty space are ignored.
        if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
          int row = rowAtPoint(event.getPoint());
          if (row >= 0) {
            openOrSayMissing(row, new RelativePoint(event));
          }
        }
      }
    });
    // Both keys open the selected row, but only while the table itself has focus.
    for (int code : new int[]{KeyEvent.VK_ENTER, KeyEvent.VK_F4}) {
      registerKeyboardAction(event -> openSelectedRow(),
                             KeyStroke.getKeyStroke(code, 0),
                             WHEN_FOCUSED);
    }
  }

  private void openSelectedRow() {
    int row = getSelectedRow();
    if (row >= 0) {
      Rectangle cell = getCellRect(row, 0, true);
      // Without a mouse position, the balloon is anchored at the top centre of the row's first
      // cell.
      openOrSayMissing(row, new RelativePoint(this, new Point(cell.x + cell.width / 2, cell.y)));
    }
  }

  private void openOrSayMissing(int viewRow, RelativePoint where) {
    if (!open(viewRow)) {
      sayMissing(where);
    }
  }

  static void sayMissing(@NotNull RelativePoint where) {
    sayMissing(where, "charts.navigate.missing");
  }

  /**
   * key is a MetroBundle message key; the one-argument overload uses the generic "missing"
   * message.
   */
  static void sayMissing(@NotNull RelativePoint where, @NotNull @NonNls String key) {
    JBPopupFactory.getInstance()
      .createHtmlTextBalloonBuilder(MetroBundle.message(key), MessageType.WARNING, null)
      .setFadeoutTime(BALLOON_FADEOUT_MS)
      .createBalloon()
      .show(where, Balloon.Position.above);
  }

  @Override
  public String getToolTipText(@NotNull MouseEvent event) {
    int row = rowAtPoint(event.getPoint());
    int column = columnAtPoint(event.getPoint());
    return row >= 0 && column >= 0 ? toolTipAt(row, column) : null;
  }

  /**
   * Only the bar column (model index 1) has a tooltip. An empty zone text yields null, so no
   * tooltip is shown.
   */
  @Nullable String toolTipAt(int viewRow, int viewColumn) {
    if (convertColumnIndexToModel(viewColumn) != 1) {
      return null;
    }
    String zoneText = ChartTexts.zone(rows.get(convertRowIndexToModel(viewRow)).zone());
    return zoneText.isEmpty() ? null : zoneText;
  }

  boolean open(int viewRow) {
    return navigator.test(rows.get(convertRowIndexToModel(viewRow)).name());
  }

  private static final class Model extends AbstractTableModel {

    private final String elementHeader;
    private final List<String> textHeaders;
    private final List<RankingRow> rows;

    Model(String elementHeader, List<String> textHeaders, List<RankingRow> rows) {
      this.elementHeader = elementHeader;
      this.textHeaders = textHeaders;
      this.rows = rows;
    }

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      // Each row's texts list must be at least as long as textHeaders, or getValueAt fails with an
      // index error.
      return 2 + textHeaders.size();
    }

    @Override
    public String getColumnName(int column) {
      // The bar column has an empty header.
      return column == 0 ? elementHeader : column == 1 ? "" : textHeaders.get(column - 2);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      RankingRow row = rows.get(rowIndex);
      // Column 1 returns the whole RankingRow instead of a number; that object is what the
      // renderer on column 1 receives.
      return columnIndex == 0 ? row.display()
                              : columnIndex == 1 ? row
                                                 : row.texts().get(columnIndex - 2);
    }
  }
}
