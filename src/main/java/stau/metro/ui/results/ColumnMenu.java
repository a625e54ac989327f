/*
 * Builds the column-header popup as IntelliJ action groups and shows it. Each action captures the
 * table, and some also capture its MetricTableModel. When the action runs, it changes the model
 * through the model's sort, hide and layout methods and then repaints the table. create() takes a
 * view column index and converts it to a model index for model queries. Sorting goes through
 * sort(), which performs the same conversion itself.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeepPopupOnPerform;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.DumbAwareToggleAction;
import com.intellij.openapi.project.Project;

import java.awt.Component;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;

/**
 * The popup menu of the column header, built as an {@link ActionGroup} and shown through the
 * action-popup machinery.
 */
final class ColumnMenu {
  private ColumnMenu() {
  }

  /**
   * The menu for the column at the given view position: for metric columns the chart,
   * evolution and explanation entries, then the sorts, the column hiding, the column
   * visibility submenu and the restoration of the layout.
   */
  static @NotNull DefaultActionGroup create(@NotNull Project project, @NotNull JTable table, int column) {
    // Every method here assumes the table's model is a MetricTableModel; any other model fails
    // with a ClassCastException at this cast.
    MetricTableModel model = (MetricTableModel) table.getModel();
    // column is a view index. Model queries such as isElementColumn and getColumnId need the model
    // index, because the view may reorder columns.
    int modelColumn = table.convertColumnIndexToModel(column);
    DefaultActionGroup group = new DefaultActionGroup();
    // The element column has no metric behind it, so it gets no chart, evolution, explanation or
    // hide entries.
    if (!model.isElementColumn(modelColumn)) {
      ChartsProvider provider = ChartsProvider.getInstance();
      // Chart entries appear only when a provider is registered and has charts for this column.
      if (provider != null && ShowChartsAction.isAvailable(provider, model, modelColumn)) {
        group.add(new ShowChartsAction(project, table, provider));
      }
      // The evolution entry additionally requires the table to be a ResultsTable.
      if (provider != null && table instanceof ResultsTable && ShowEvolutionAction.isAvailable((ResultsTable) table, modelColumn)) {
        group.add(new ShowEvolutionAction(project, (ResultsTable) table, provider));
      }
      group.add(new ShowExplanationAction(project, table));
      // ShowExplanationAction is always added just above, so in this branch the count is at least
      // one and the separator is always added.
      if (group.getChildrenCount() > 0) group.addSeparator();
    }
    // The sort actions get the view index, because sort() converts it to the model index on its
    // own.
    group.add(sortAction("column.sort.ascending", table, column, true));
    group.add(sortAction("column.sort.descending", table, column, false));
    // Worst-first sorting does not depend on the clicked column, so no column is passed.
    group.add(DumbAwareAction.create(MetroBundle.message("column.sort.worst.first"), e -> sortWorstFirst(table)));
    group.addSeparator();
    if (!model.isElementColumn(modelColumn)) {
      // The column id is read while the menu is built, so the hide action addresses the column by
      // id, not by position.
      String id = model.getColumnId(modelColumn);
      group.add(DumbAwareAction.create(MetroBundle.message("column.hide"),
          e -> model.setColumnHidden(id, true)));
    }
    // withReset is false because the reset entry is added at the top level right after this
    // submenu; true would show it twice.
    DefaultActionGroup columns = columns(table, false);
    // setPopup makes the group a nested submenu titled by its template text, rather than having
    // its entries inlined into the parent menu.
    columns.setPopup(true);
    columns.getTemplatePresentation().setText(MetroBundle.message("column.columns"));
    group.add(columns);
    group.add(resetLayoutAction(table));
    return group;
  }

  /**
   * The column visibility submenu: one checkbox entry per metric column, then — when
   * {@code withReset} — the restoration of the layout.
   */
  static @NotNull DefaultActionGroup columns(@NotNull JTable table, boolean withReset) {
    MetricTableModel model = (MetricTableModel) table.getModel();
    DefaultActionGroup group = new DefaultActionGroup();
    for (MetricInstance instance : model.getMetricInstances()) {
      group.add(new ToggleColumnAction(model, instance.getMetric()));
    }
    if (withReset) {
      group.addSeparator();
      group.add(resetLayoutAction(table));
    }
    return group;
  }

  /**
   * The model is fetched from the table when the action runs, not when the menu is built.
   */
  private static AnAction resetLayoutAction(@NotNull JTable table) {
    return DumbAwareAction.create(MetroBundle.message("column.reset-layout"),
        e -> ((MetricTableModel) table.getModel()).resetLayout());
  }

  /** Shows the given menu at the given position, in the given component's coordinates. */
  static void show(@NotNull ActionGroup group, @NotNull Component component, int x, int y) {
    // "popup" is the action place reported to the actions' events.
    ActionPopupMenu popup = ActionManager.getInstance().createActionPopupMenu("popup", group);
    // x and y are interpreted in component's coordinate space by the Swing popup.
    popup.getComponent().show(component, x, y);
  }

  /** Sorts by the given column and selects it. */
  static void sort(@NotNull JTable table, int column, boolean ascending) {
    MetricTableModel model = (MetricTableModel) table.getModel();
    // changeSort takes a model index, while the column selection below stays in view coordinates.
    model.changeSort(table.convertColumnIndexToModel(column), ascending);
    // The header is repainted separately from the table body so that its sort indicator reflects
    // the new order.
    table.getTableHeader().repaint();
    table.setColumnSelectionInterval(column, column);
    table.repaint();
  }

  /** Sorts worst first and repaints the header and the table. */
  static void sortWorstFirst(@NotNull JTable table) {
    MetricTableModel model = (MetricTableModel) table.getModel();
    // Only the model's ordering changes here; the column selection is left untouched, unlike in
    // sort().
    model.sortWorstFirst();
    table.getTableHeader().repaint();
    table.repaint();
  }

  private static AnAction sortAction(String key, JTable table, int column, boolean ascending) {
    return DumbAwareAction.create(MetroBundle.message(key),
        e -> sort(table, column, ascending));
  }

  /** One checkbox entry of the visibility submenu: checked = visible. */
  private static final class ToggleColumnAction extends DumbAwareToggleAction {
    private final MetricTableModel model;
    private final String id;

    ToggleColumnAction(@NotNull MetricTableModel model, @NotNull Metric metric) {
      this.model = model;
      // Only the id is kept; both isSelected and setSelected look the column up by it.
      this.id = metric.getId();
      // The false argument turns off mnemonic parsing, so characters in metric names are shown
      // literally.
      getTemplatePresentation().setText(metric.getDisplayName() + " (" + metric.getAbbreviation() + ")", false);
      // The popup stays open after a toggle, so several columns can be shown or hidden in one
      // visit.
      getTemplatePresentation().setKeepPopupOnPerform(KeepPopupOnPerform.Always);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      // Updates run on the EDT, since isSelected reads the Swing table's model.
      return ActionUpdateThread.EDT;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      // Checked means visible; setSelected below inverts the flag the same way when storing it.
      return !model.isColumnHidden(id);
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean selected) {
      model.setColumnHidden(id, !selected);
    }
  }
}
