/*
 * Shows metric hot spots as a sortable single-selection table whose group rows can be expanded
 * into child rows through an arrow in the name column. Every row rebuild, whether new data,
 * sorting, expanding or collapsing, goes through changeRows, so the selection stays on the same
 * level and element. Mouse handling detects presses on the arrow and consumes them before the
 * table's own handling runs, while the right and left keys expand, collapse or jump to the parent
 * group and otherwise fall back to the table's normal key actions. Column renderers, widths and
 * tooltips are set again whenever a new model is installed.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.pom.Navigatable;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotGroup;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.i18n.MetroBundle;
import stau.metro.thresholds.Severity;

final class HotSpotTable extends NavigatableTable {
  private static final int BALLOON_FADEOUT_MS = 3000;

  /**
   * Maps a row's level and element to a lazy navigation target; a null result means the row has
   * nowhere to go.
   */
  private final BiFunction<MetricLevel, String, @Nullable Supplier<@Nullable Navigatable>> locate;
  /**
   * Returns false when the element could not be shown in the table, which makes the menu action
   * show a warning balloon.
   */
  private final BiPredicate<MetricLevel, String> showInTable;
  /**
   * When null, the context menu offers no acceptance items.
   */
  private final @Nullable AcceptanceActions acceptances;

  /**
   * True from a left press on an expand arrow until the next release, so drags and the release
   * after such a press are kept away from the table.
   */
  private boolean arrowPressed = false;

  HotSpotTable(@NotNull BiFunction<MetricLevel, String, @Nullable Supplier<@Nullable Navigatable>> locate,
               @NotNull BiPredicate<MetricLevel, String> showInTable) {
    this(locate, showInTable, null);
  }

  HotSpotTable(@NotNull BiFunction<MetricLevel, String, @Nullable Supplier<@Nullable Navigatable>> locate,
               @NotNull BiPredicate<MetricLevel, String> showInTable,
               @Nullable AcceptanceActions acceptances) {
    super();

    this.locate = locate;
    this.showInTable = showInTable;
    this.acceptances = acceptances;

    setShowGrid(false);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    TableSpeedSearch.installOn(this);

    addMouseListener(new PopupHandler() {
      @Override
      public void invokePopup(Component component, int x, int y) {
        int row = rowAtPoint(new Point(x, y));
        if (row < 0) return;
        setRowSelectionInterval(row, row);
        ColumnMenu.show(menu(row, new Point(x, y)), component, x, y);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        if (e.isConsumed() || e.isPopupTrigger() || e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) return;
        int row = rowAtPoint(e.getPoint());
        if (row >= 0) open(row, true);
      }
    });

    new ResultsAutoscroll().install(this);

    KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
    // The table's existing action for the key is captured before it is replaced, so right and left
    // can fall back to the normal column movement.
    ActionListener tableRight = getActionForKeyStroke(right);
    registerKeyboardAction(event -> right(event, tableRight), right, WHEN_FOCUSED);
    KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
    ActionListener tableLeft = getActionForKeyStroke(left);
    registerKeyboardAction(event -> left(event, tableLeft), left, WHEN_FOCUSED);
  }


  /**
   * Shows the hot spots, replacing the previous data.
   */
  void show(@NotNull List<HotSpotGroup> groups, boolean snapshot) {
    // Runs inside changeRows so that, if the selected element is still present in the new data,
    // its row stays selected.
    changeRows(() -> replaceRows(groups, snapshot));
  }

  @Override
  public void setModel(@NotNull TableModel model) {
    super.setModel(model);
    // Sorting is only supported for hot-spot models: the sorter hands its keys back to the model,
    // and the model reorders its own rows inside changeRows, so the selection moves with its
    // element.
    setRowSorter(model instanceof HotSpotTableModel hotSpots
      ? new HotSpotSortKeys(hotSpots, keys -> changeRows(() -> hotSpots.sort(keys)))
      : null);
  }

  /**
   * Applies a model change that rebuilds the rows, keeping the selection on the row with the same
   * level and element.
   */
  private void changeRows(@NotNull Runnable change) {
    // Selection is recorded as level and element rather than as a row index, because expanding,
    // collapsing or sorting shifts the indices. If the element is gone after the change, no row is
    // selected here.
    restoreSelection(() -> {
      int selectedRow = getSelectedRow();
      HotSpotTableModel before = getModel() instanceof HotSpotTableModel model ? model : null;
      MetricLevel level = before != null && selectedRow >= 0 ? before.levelAt(selectedRow) : null;
      String element = before != null && selectedRow >= 0 ? before.elementAt(selectedRow) : null;

      change.run();

      if (level != null && getModel() instanceof HotSpotTableModel after) {
        int row = after.rowOf(level, element);
        if (row >= 0) setRowSelectionInterval(row, row);
      }
    });
  }

  private void replaceRows(@NotNull List<HotSpotGroup> groups, boolean snapshot) {
    // A model with the same snapshot mode is reused and only given new groups, which keeps its
    // expansion, its sort order and the configured columns.
    if (getModel() instanceof HotSpotTableModel model && model.hasSnapshot() == snapshot) {
      model.setGroups(groups);
      return;
    }

    // A new model keeps the previous expansion and the sort keys whose column still exists
    HotSpotTableModel previous = getModel() instanceof HotSpotTableModel prev ? prev : null;
    HotSpotTableModel updated = new HotSpotTableModel(groups, snapshot,
                                                      previous == null ? Set.of() : previous.expanded());
    if (previous != null) {
      int columnCount = updated.getColumnCount();
      // Sort keys on columns the new model lacks are dropped. For example, a key on column 6 is
      // removed when the new model has six columns (0 to 5).
      updated.sort(previous.sortKeys().stream().filter(key -> key.getColumn() < columnCount).toList());
    }
    setModel(updated);
    // Widths and renderers are applied again after installing the new model, since they live on
    // the column model.
    configureColumns();
  }

  @Override
  protected void processMouseEvent(MouseEvent e) {
    // Only left, non-popup presses and clicks that land inside a group's arrow count as arrow
    // hits.
    boolean onArrow = (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_CLICKED)
                      && SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger()
                      && arrowRowAt(e.getPoint()) >= 0;
    int row = onArrow ? arrowRowAt(e.getPoint()) : -1;
    boolean releaseOfArrow = e.getID() == MouseEvent.MOUSE_RELEASED && arrowPressed;

    if (e.getID() == MouseEvent.MOUSE_PRESSED) arrowPressed = onArrow;
    else if (releaseOfArrow) arrowPressed = false;

    // Consuming the event first keeps the table's own mouse handling from changing the selection.
    // It also makes the PopupHandler ignore a double-click on an arrow instead of opening the row.
    if (onArrow || releaseOfArrow) e.consume();

    super.processMouseEvent(e);

    // The toggle happens only on the press; the click that follows is consumed but does nothing
    // more.
    if (onArrow && e.getID() == MouseEvent.MOUSE_PRESSED) toggle(row);
  }

  @Override
  protected void processMouseMotionEvent(MouseEvent e) {
    // A drag that started on an expand arrow must not move the selection
    if (arrowPressed && e.getID() == MouseEvent.MOUSE_DRAGGED) e.consume();
    super.processMouseMotionEvent(e);
  }

  /** The group row whose expand arrow lies under the point, or -1. */
  private int arrowRowAt(@NotNull Point point) {
    int row = rowAtPoint(point);
    Rectangle arrow = row < 0 ? null : arrowBounds(row);
    return arrow != null && arrow.contains(point) ? row : -1;
  }

  /** The view row's expand arrow, or null where the row carries none or the column is hidden. */
  @Nullable
  Rectangle arrowBounds(int viewRow) {
    // The arrow is drawn in the element column, wherever that column currently sits in the view.
    // The conversion gives a negative index when the column is not shown.
    int column = convertColumnIndexToView(HotSpotTableModel.ELEMENT_COLUMN);
    if (column < 0 || viewRow < 0 || viewRow >= getRowCount() || model().methodCount(viewRow) == 0) return null;
    Rectangle cell = getCellRect(viewRow, column, false);
    // The renderer is prepared for this row so that its left inset, including any border it sets,
    // places the arrow where it is painted.
    Component renderer = prepareRenderer(getCellRenderer(viewRow, column), viewRow, column);
    int left = renderer instanceof JComponent component ? component.getInsets().left : 0;
    // The hit area spans the full row height and the wider of the two tree icons, so it covers
    // both the expanded and the collapsed arrow.
    return new Rectangle(cell.x + left, cell.y, arrowWidth(), cell.height);
  }

  private void toggle(int row) {
    HotSpotTableModel model = model();
    changeRows(() -> model.setExpanded(row, !model.isExpanded(row)));
  }

  private void right(@NotNull ActionEvent event, @Nullable ActionListener tableAction) {
    int row = getSelectedRow();
    // Right expands a collapsed group; on any other row, or on an already expanded group, the
    // table's own right-key action runs.
    if (row >= 0 && model().methodCount(row) > 0 && !model().isExpanded(row)) toggle(row);
    else if (tableAction != null) tableAction.actionPerformed(event);
  }

  private void left(@NotNull ActionEvent event, @Nullable ActionListener tableAction) {
    int row = getSelectedRow();
    // Left collapses an expanded group, or moves the selection from a child row up to its group
    // row and scrolls that row into view; otherwise the table's own left-key action runs.
    if (row >= 0 && model().isExpanded(row)) toggle(row);
    else if (row >= 0 && model().isChild(row)) {
      int group = model().groupRow(row);
      setRowSelectionInterval(group, group);
      scrollRectToVisible(getCellRect(group, 0, true));
    } else if (tableAction != null) tableAction.actionPerformed(event);
  }

  /**
   * Shows the row's element in the table.
   *
   * @return false when it could not be shown
   */
  boolean showInTable(int viewRow) {
    return showInTable.test(model().levelAt(viewRow), model().elementAt(viewRow));
  }

  @NotNull
  DefaultActionGroup menu(int viewRow, @NotNull Point point) {
    DefaultActionGroup menu = new DefaultActionGroup();
    // The action keeps the click point, so a warning balloon appears where the menu was opened if
    // the element cannot be shown.
    menu.add(DumbAwareAction.create(MetroBundle.message("summary.show.in.table"), event -> {
      if (!showInTable(viewRow)) warnNotInTable(point);
    }));
    menu.add(CopyAction.create(this));
    HotSpot hotSpot = hotSpotAt(viewRow);
    // Acceptance items are added only when the actions exist, report themselves available, and the
    // row carries a hot spot. They receive the element column's value, the element, and the crossings
    // together with their metrics.
    if (acceptances != null && acceptances.isAvailable() && hotSpot != null) {
      menu.addSeparator();
      menu.addAll(acceptances.items(
        (String) model().getValueAt(viewRow, HotSpotTableModel.ELEMENT_COLUMN),
        hotSpot.element(), hotSpot.crossings(),
        hotSpot.crossings().stream().map(Crossing::metric).toList()));
    }
    // Expand-all and collapse-all are offered only for nested models, and they go through
    // changeRows to keep the selection.
    if (model().isNested()) {
      HotSpotTableModel model = model();
      menu.addSeparator();
      menu.add(DumbAwareAction.create(MetroBundle.message("expand.all"), event -> changeRows(model::expandAll)));
      menu.add(DumbAwareAction.create(MetroBundle.message("collapse.all"), event -> changeRows(model::collapseAll)));
    }
    return menu;
  }

  private void warnNotInTable(@NotNull Point point) {
    JBPopupFactory.getInstance()
      .createHtmlTextBalloonBuilder(MetroBundle.message("charts.navigate.missing"), MessageType.WARNING, null)
      .setFadeoutTime(BALLOON_FADEOUT_MS).createBalloon()
      .show(new RelativePoint(this, point), Balloon.Position.above);
  }

  @Override
  protected @NotNull String cellText(int viewRow, int viewColumn) {
    // The switch uses model column indices, so the text stays correct after columns are reordered.
    // The severity column gives the localized severity word instead of the icon, and the excess
    // column gives the excess of the most exceeded crossing, matching what the renderers display.
    return switch (convertColumnIndexToModel(viewColumn)) {
      case HotSpotTableModel.SEVERITY_COLUMN -> getValueAt(viewRow, viewColumn) instanceof Severity severity
        ? MetroBundle.message(severity == Severity.ERROR ? "summary.severity.error"
                                                         : "summary.severity.warning") : "";
      case HotSpotTableModel.EXCESS_COLUMN -> {
        HotSpot hotSpot = hotSpotAt(viewRow);
        Crossing crossing = hotSpot == null ? null : hotSpot.mostExceeded();
        yield crossing == null ? "" : HotSpotTexts.excess(crossing);
      }
      default -> {
        Object value = getValueAt(viewRow, viewColumn);
        yield value == null ? "" : value.toString();
      }
    };
  }

  @Override
  protected @Nullable Supplier<@Nullable Navigatable> locate(int viewRow) {
    // Rows outside the current row count give no target instead of reaching the model.
    return viewRow < 0 || viewRow >= getRowCount()
           ? null
           : locate.apply(model().levelAt(viewRow), model().elementAt(viewRow));
  }

  /**
   * Assumes a hot-spot model is installed; any other model makes this cast fail.
   */
  private HotSpotTableModel model() {
    return (HotSpotTableModel) getModel();
  }

  private @Nullable HotSpot hotSpotAt(int viewRow) {
    return model().hotSpotAt(viewRow);
  }


  private static int arrowWidth() {
    // Using the wider of the two tree icons keeps the hit area, the placeholder icon and the child
    // indent the same size whether a group is expanded or collapsed.
    return Math.max(UIUtil.getTreeCollapsedIcon().getIconWidth(), UIUtil.getTreeExpandedIcon().getIconWidth());
  }

  private static int arrowHeight() {
    return Math.max(UIUtil.getTreeCollapsedIcon().getIconHeight(), UIUtil.getTreeExpandedIcon().getIconHeight());
  }

  private void configureColumns() {
    TableColumnModel columns = getColumnModel();

    columns.getColumn(HotSpotTableModel.SEVERITY_COLUMN).setPreferredWidth(JBUI.scale(24));
    columns.getColumn(HotSpotTableModel.SEVERITY_COLUMN).setMaxWidth(JBUI.scale(28));
    // The cell shows only an icon, so the severity goes into the tooltip and the accessible name
    columns.getColumn(HotSpotTableModel.SEVERITY_COLUMN).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      protected void setValue(Object value) {
        if (value == null) {
          setText("");
          setIcon(null);
          setToolTipText(null);
          getAccessibleContext().setAccessibleName(null);
          return;
        }
        boolean error = value == Severity.ERROR;
        String text = MetroBundle.message(error ? "summary.severity.error" : "summary.severity.warning");
        setText("");
        setIcon(error ? AllIcons.General.Error : AllIcons.General.Warning);
        setToolTipText(text);
        getAccessibleContext().setAccessibleName(text);
      }
    });

    columns.getColumn(HotSpotTableModel.ELEMENT_COLUMN).setPreferredWidth(JBUI.scale(320));
    columns.getColumn(HotSpotTableModel.ELEMENT_COLUMN).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                     boolean hasFocus, int row, int column) {
        // The superclass resets the border on every call, so the compound border added below for
        // child rows does not pile up from one row to the next.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        HotSpotTableModel model = model();
        String whole = value == null ? "" : value.toString();
        int methods = model.methodCount(row);
        boolean expanded = model.isExpanded(row);

        Icon icon = null;
        if (model.isNested()) {
          // In a nested model every row gets an icon: an empty icon the size of the arrow on rows
          // without methods, so all names line up. Child rows are further indented by the arrow
          // width plus the icon gap, which puts them under their group's name.
          icon = methods == 0
                 ? EmptyIcon.create(HotSpotTable.arrowWidth(), HotSpotTable.arrowHeight())
                 : expanded ? UIUtil.getTreeExpandedIcon() : UIUtil.getTreeCollapsedIcon();
          if (model.isChild(row)) {
            setBorder(BorderFactory.createCompoundBorder(getBorder(),
                                                         new EmptyBorder(0, HotSpotTable.arrowWidth() + getIconTextGap(),
                                                                         0, 0)));
          }
        }
        setIcon(icon);

        Insets insets = getInsets();
        int iconWidth = icon == null ? 0 : icon.getIconWidth() + getIconTextGap();
        // The text width is what remains after the insets and the icon. For example, a 320-pixel
        // cell with 1-pixel insets on each side and a 16-pixel icon with a 4-pixel gap leaves 298
        // pixels for the name.
        int width = MetricCellRenderer.cellWidth(table, column) - insets.left - insets.right - iconWidth;
        String shown = LeftEllipsis.fit(model.shownName(row), width, getFontMetrics(getFont())::stringWidth);
        setText(shown);
        // The full name appears as a tooltip only when the shown name differs from it, for
        // instance after ellipsis trimming.
        setToolTipText(shown.equals(whole) ? null : whole);
        getAccessibleContext().setAccessibleName(
          methods > 0 ? HotSpotTexts.groupName(whole, expanded, methods) : whole);
        return this;
      }
    });

    columns.getColumn(HotSpotTableModel.LEVEL_COLUMN).setPreferredWidth(JBUI.scale(90));

    columns.getColumn(HotSpotTableModel.EXCESS_COLUMN).setPreferredWidth(JBUI.scale(80));
    columns.getColumn(HotSpotTableModel.EXCESS_COLUMN).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                     boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The displayed excess comes from the hot spot's most exceeded crossing, not from the cell
        // value; the tooltip describes that same crossing.
        HotSpot hotSpot = hotSpotAt(row);
        Crossing crossing = hotSpot == null ? null : hotSpot.mostExceeded();
        setText(crossing == null ? "" : HotSpotTexts.excess(crossing));
        setHorizontalAlignment(RIGHT);
        setToolTipText(crossing == null ? null : HotSpotTexts.crossing(crossing));
        return this;
      }
    });

    columns.getColumn(HotSpotTableModel.COUNT_COLUMN).setPreferredWidth(JBUI.scale(90));

    columns.getColumn(HotSpotTableModel.EXPLANATION_COLUMN).setPreferredWidth(JBUI.scale(420));
    columns.getColumn(HotSpotTableModel.EXPLANATION_COLUMN).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      protected void setValue(Object value) {
        super.setValue(value);
        // The tooltip carries the full text, since this wide column may still cut long values off.
        setToolTipText(value == null ? null : value.toString());
      }
    });
  }
}
