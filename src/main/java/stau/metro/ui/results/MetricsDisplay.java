/*
 * Shows metric results in a tabbed pane wrapped in a JLayer, with a summary tab at index 0
 * followed by one filterable table tab per level. The public setters record the current run,
 * snapshot run, profile and display specification, then call update. Update packs that state into
 * an input, builds the rows in a non-blocking read action off the UI thread, and hands the output
 * to show on the UI thread. A request counter lets only the newest rebuild reach show. The pending
 * tab change and the deferred initial-tab flag carry over from the request to the result, and both
 * update and show assert the event dispatch thread.
 */
package stau.metro.ui.results;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.pom.Navigatable;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.table.JTableHeader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.settings.MetricDisplaySpecification;

/**
 * Displays the calculated metric results: a summary tab and one tab per {@link MetricLevel}.
 * Tabs of levels without rows are hidden. Each level tab has a name filter above the table
 * and a footer below it (see {@link ResultsFooter} and {@link TableColumnLayout}).
 * A snapshot run can be overlaid as diff values.
 */
public final class MetricsDisplay {

  /**
   * Used only by failed, for errors that are neither cancellations nor control-flow exceptions.
   */
  private static final Logger LOG = Logger.getInstance(MetricsDisplay.class);

  private final @NotNull Project project;

  /**
   * These per-level maps are filled once in the constructor, one entry for each level listed in
   * INITIAL_TABS, and never change afterwards.
   */
  private final @NotNull Map<MetricLevel, ResultsTable> tables = new EnumMap<>(MetricLevel.class);
  private final @NotNull Map<MetricLevel, TableColumnLayout> layouts = new EnumMap<>(MetricLevel.class);
  private final @NotNull Map<MetricLevel, ResultsFooter> footers = new EnumMap<>(MetricLevel.class);
  private final @NotNull Map<MetricLevel, SearchTextField> filterFields = new EnumMap<>(MetricLevel.class);

  /**
   * One component per level, in the order of {@link MetricLevel}.
   * Each wraps a filter field above the table with its footer.
   */
  private final @NotNull Map<MetricLevel, JComponent> tabs = new EnumMap<>(MetricLevel.class);

  /**
   * With SCROLL_TAB_LAYOUT the tabs stay on one row and scroll instead of wrapping.
   */
  private final @NotNull JTabbedPane tabbedPane =
      new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

  /**
   * The layer draws the updating hint over the whole tabbed pane. It is what getComponent returns,
   * so callers embed the layer rather than the pane.
   */
  private final @NotNull UpdatingLayer updatingLayer = new UpdatingLayer();
  private final @NotNull JLayer<JComponent> layer = new JLayer<>(tabbedPane, updatingLayer);

  private final @NotNull AcceptanceActions acceptanceActions;
  private final @NotNull SummaryPanel summaryPanel;
  private final @NotNull ResultsAutoscroll autoscroll = new ResultsAutoscroll();

  /**
   * Both flags are read only when update builds its input, so changing them alone leaves the shown
   * rows as they are.
   */
  private boolean showOnlyWarnings = false;
  private boolean showAccepted = false;

  /** The run whose numbers are shown as the actual figures. */
  private @Nullable MetricsRun currentRun = null;
  /** The run shown as the bracketed diff values, or {@code null} without a diff overlay. */
  private @Nullable MetricsRun snapshotRun = null;
  /** The report last shown in the summary. */
  private @Nullable HotSpotReport summaryReport = null;

  /**
   * Each rebuild gets a new MetricsProfile built from this one, so the running computation does
   * not share this reference.
   */
  private @Nullable MetricsProfile profile = null;
  private @Nullable MetricDisplaySpecification displaySpecification = null;

  /** The running rebuild of the shown rows, or {@code null} if idle. */
  private @Nullable CancellablePromise<ResultsComputation.Output> pending = null;
  /** Counts started rebuilds so that superseded ones cannot show their result. */
  private int requested = 0;
  /**
   * Set when the next rebuild is to create new table models instead of updating the shown ones.
   */
  private boolean newModels = false;

  /** The pending change for tabs on display. */
  private enum TabChange { NONE, ADD_NEW, KEEP_SELECTION, RESET }

  /**
   * The enum order NONE < ADD_NEW < KEEP_SELECTION < RESET matters: update keeps the strongest
   * change requested since the last show. For example, a RESET followed by an ADD_NEW before the
   * result arrives still resets the tabs.
   */
  private @NotNull TabChange tabChange = TabChange.NONE;

  /** Whether a rebuild is to select the tab best suited for the first glance. */
  private boolean selectInitialTab = false;

  /** Tab title keys, in the order the tabs stand left to right. */
  private static final List<Map.Entry<MetricLevel, String>> INITIAL_TABS = List.of(
      Map.entry(MetricLevel.PROJECT, "ui.tab.project"),

      Map.entry(MetricLevel.FILE_TYPE, "ui.tab.file-type"),
      Map.entry(MetricLevel.MODULE, "ui.tab.module"),
      Map.entry(MetricLevel.PACKAGE, "ui.tab.package"),

      Map.entry(MetricLevel.CLASS, "ui.tab.class"),
      Map.entry(MetricLevel.INTERFACE, "ui.tab.interface"),
      Map.entry(MetricLevel.METHOD, "ui.tab.method"));

  /**
   * Creates the tab panes. The metrics display specification passed to
   * {@link #setMetricsResults} is used for column ordering and visibility.
   */
  public MetricsDisplay(final @NotNull Project project) {
    this.project = project;
    acceptanceActions = new AcceptanceActions(project);
    summaryPanel = new SummaryPanel(this::locate, this::showInTable, acceptanceActions);
    // The summary is added first, so it stays at index 0. show, selectInitialTab and
    // insertTabsOfNewLevels all rely on that position.
    tabbedPane.add(MetroBundle.message("summary.tab"), summaryPanel.getComponent());

    for (final var initialTab : INITIAL_TABS) {
      final MetricLevel metricLevel = initialTab.getKey();

      final ResultsTable table = new ResultsTable();
      tables.put(metricLevel, table);
      setupTable(table, project);
      // The supplier reads currentRun each time it is called, so the table always sees the latest
      // run without being told about it.
      table.setRunSource(() -> currentRun);

      final var scrollPane = ScrollPaneFactory.createScrollPane(table, true);

      final ResultsFooter footer = new ResultsFooter(table);
      footers.put(metricLevel, footer);
      footer.follow(scrollPane);

      final var tab = new JPanel(new BorderLayout());
      tab.add(createFilterField(metricLevel), BorderLayout.NORTH);
      tab.add(scrollPane, BorderLayout.CENTER);
      tab.add(footer.getPane(), BorderLayout.SOUTH);
      tabs.put(metricLevel, tab);
      // Every level tab starts on display. The first show with TabChange.RESET removes the tabs
      // whose levels have no rows.
      tabbedPane.add(MetroBundle.message(initialTab.getValue()), tab);

      final TableColumnLayout layout = new TableColumnLayout(table);
      layouts.put(metricLevel, layout);
      // Renderers and the column layout can only be reapplied once a display specification has
      // been set. The footer is refreshed on every structure change regardless.
      table.setStructureListener(() -> {
        if (displaySpecification != null) {
          table.installRenderers();
          layout.rebuilt(displaySpecification.getSpecification(metricLevel));
        }
        footer.refresh();
      });
    }
  }

  private @NotNull SearchTextField createFilterField(final MetricLevel metricLevel) {
    final var filterField = new SearchTextField(false);
    filterField.addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(final @NotNull DocumentEvent event) {
        // The instanceof check skips filtering while the table holds a model that is not a
        // MetricTableModel, so typing before the first results arrive does nothing.
        if (tables.get(metricLevel).getModel() instanceof final MetricTableModel model) {
          model.setNameFilter(filterField.getText());
        }
      }
    });
    filterFields.put(metricLevel, filterField);
    // The placeholder, accessible name and tooltip are set here and again on every show.
    retextFilterField(filterField);
    return filterField;
  }

  private static void retextFilterField(final SearchTextField filterField) {
    final String filter = MetroBundle.message("ui.filter.placeholder");
    filterField.getTextEditor().getEmptyText().setText(filter);
    filterField.getTextEditor().getAccessibleContext().setAccessibleName(filter);
    filterField.getTextEditor().setToolTipText(MetroBundle.message("ui.filter.hint"));
  }

  private void setupTable(final ResultsTable table, final Project project) {
    // Speed search matches against the table's own speedSearchText rather than the cell renderers'
    // text.
    TableSpeedSearch.installOn(table, table::speedSearchText);
    // AUTO_RESIZE_OFF keeps column widths as laid out and lets the table scroll horizontally.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    table.addMouseListener(new MetricTableMouseListener(project, table, acceptanceActions));
    autoscroll.install(table);

    final JTableHeader tableHeader = table.getTableHeader();
    tableHeader.addMouseListener(new MetricTableHeaderMouseListener(project, table));
  }

  /**
   * Shows a freshly calculated run.
   *
   * @param displaySpecification the metric display specification for column ordering and visibility.
   * @param run the calculated run.
   * @param profile the profile the run was calculated with.
   */
  public void setMetricsResults(
      final MetricDisplaySpecification displaySpecification,
      final MetricsRun run,
      final @NotNull MetricsProfile profile) {
    this.profile = profile;
    this.displaySpecification = displaySpecification;
    this.currentRun = run;
    // Setting newModels makes the next show build fresh table models from this specification,
    // instead of pushing rows into the old ones.
    this.snapshotRun = null; // A new calculation cannot show a diff
    newModels = true;
    update(TabChange.RESET);
  }

  /**
   * Shows the results of a freshly calculated run.
   *
   * @param run the calculated run.
   */
  public void updateMetricsResults(final MetricsRun run) {
    // Keeps the table models and any snapshot run, so an active diff overlay stays and compares
    // against the new run.
    currentRun = run;
    update(TabChange.ADD_NEW);
  }

  /**
   * Shows the results of a new run together with the previously current run as diff values.
   *
   * @param run the new run.
   */
  public void updateMetricsResultsWithDiff(final MetricsRun run) {
    // A diff needs a previous run: the run shown until now becomes the snapshot, and the new one
    // becomes the actual figures.
    if (currentRun == null) {
      return;
    }

    snapshotRun = currentRun;
    currentRun = run;
    update(TabChange.KEEP_SELECTION);
  }

  /**
   * Shows a snapshot of previously calculated metric results as diff values,
   * without changing the currently shown results.
   *
   * @param snapshot the snapshot the current state is to be compared to.
   */
  public void overlayWithDiff(final MetricsRun snapshot) {
    if (currentRun == null) {
      return;
    }

    snapshotRun = snapshot;
    update(TabChange.KEEP_SELECTION);
  }

  /**
   * Restricts the shown and the diffed metrics and rebuilds the summary, leaving the
   * shown tabs as they are.
   *
   * @param keep the metrics that remain.
   */
  public void retainMetrics(final @NotNull Predicate<Metric> keep) {
    if (currentRun == null) {
      return;
    }

    // Both runs are restricted by the same predicate, so the diff never pairs a metric with one
    // that was removed.
    currentRun = currentRun.withMetrics(keep);
    if (snapshotRun != null) {
      snapshotRun = snapshotRun.withMetrics(keep);
    }
    update(TabChange.NONE);
  }

  /**
   * Removes the diff overlay and returns to displaying the actual numbers.
   */
  public void removeDiffOverlay() {
    if (currentRun == null) {
      return;
    }

    snapshotRun = null;
    update(TabChange.KEEP_SELECTION);
  }

  private @NotNull MetricTableModel modelOf(final MetricLevel metricLevel) {
    return (MetricTableModel) tables.get(metricLevel).getModel();
  }

  /**
   * Rebuilds the shown rows from the runs: the construction of the rows is done off the
   * UI thread, keeping the UI usable on large projects.
   *
   * @param requestedChange how the shown tabs are to change.
   */
  private void update(final @NotNull TabChange requestedChange) {
    ThreadingAssertions.assertEventDispatchThread();
    // The stronger of the pending and the requested change wins. A weaker request made before the
    // result arrives cannot downgrade a reset.
    if (requestedChange.compareTo(tabChange) > 0) {
      tabChange = requestedChange;
    }

    final MetricDisplaySpecification displaySpecification = this.displaySpecification;
    // Returning early keeps the raised tabChange, so the change is applied by the first update
    // that has a run, a profile and a specification.
    if (currentRun == null || profile == null || displaySpecification == null) {
      return;
    }

    // Sort orders are derived here on the UI thread from the specification, so the background
    // computation never reads it.
    final var sorts = new EnumMap<MetricLevel, MetricTableModel.Sort>(MetricLevel.class);
    for (final MetricLevel metricLevel : MetricLevel.values()) {
      sorts.put(metricLevel, MetricTableModel.Sort.of(displaySpecification.getSpecification(metricLevel)));
    }

    // The input captures the flags and acceptances now, so later changes to the fields do not
    // affect the computation already started.
    final var input = new ResultsComputation.Input(
        currentRun, snapshotRun, new MetricsProfile(profile),
        showOnlyWarnings, sorts, acceptanceActions.acceptances(), showAccepted);

    // Cancelling here only saves work. The counter check below is what stops a superseded result
    // from being shown.
    if (pending != null) {
      pending.cancel();
    }
    // Each rebuild takes the next number. If update A takes 1 and update B takes 2, A's late
    // output sees 1 != 2 and is dropped, and only B reaches show.
    final int requestedUpdate = ++requested;
    updatingLayer.setText(layer, MetroBundle.message("ui.results.updating"));
    final ModalityState uiThread = ModalityState.defaultModalityState();
    // expireWhen drops the computation once the project is disposed, so show never runs on a
    // closed project.
    pending = ReadAction.nonBlocking(() -> ResultsComputation.compute(input))
        .expireWhen(project::isDisposed)
        .finishOnUiThread(uiThread, output -> {
          if (requestedUpdate == requested) {
            show(output);
          }
        })
        .submit(AppExecutorUtil.getAppExecutorService());
    // Errors are reported on the UI thread and skipped once the project is disposed. A rebuild
    // cancelled by a newer update fails the counter check, so it cannot clear the newer pending
    // promise.
    pending.onError(error -> ApplicationManager.getApplication().invokeLater(() -> {
          if (requestedUpdate == requested) {
            failed(error);
          }
        }, uiThread, project.getDisposed()));
  }

  /**
   * Shows the computed output, on the UI thread.
   */
  private void show(final @NotNull ResultsComputation.Output output) {
    ThreadingAssertions.assertEventDispatchThread();
    pending = null;
    updatingLayer.setText(layer, null);

    // update submits only when both fields are set, and no setter here resets them to null, so
    // these checks hold on every show.
    final MetricDisplaySpecification displaySpecification = Objects.requireNonNull(this.displaySpecification);
    final MetricsProfile profile = Objects.requireNonNull(this.profile);
    for (final MetricLevel metricLevel : MetricLevel.values()) {
      final MetricTableModel.Rows rows = output.rows().get(metricLevel);

      retextFilterField(filterFields.get(metricLevel));
      // A new model takes over the current filter text, so the user's filter survives when a new
      // calculation replaces the models.
      if (newModels) {
        final var model = new MetricTableModel(rows, metricLevel, displaySpecification.getSpecification(metricLevel), profile);
        model.setNameFilter(filterFields.get(metricLevel).getText());
        tables.get(metricLevel).setModel(model);
      }
      else {
        modelOf(metricLevel).show(rows, profile);
      }
    }
    // Cleared after the loop, so every level gets a new model in the same pass.
    newModels = false;

    // TabChange.NONE leaves the tabs as they are and has no case here.
    switch (tabChange) {
      case ADD_NEW -> insertTabsOfNewLevels();
      case KEEP_SELECTION -> showLevelsWithRowsKeepingSelection();
      case RESET -> showLevelsWithRows();
    }
    tabChange = TabChange.NONE;

    // The summary title is set again on each show, as are the filter texts above.
    tabbedPane.setTitleAt(0, MetroBundle.message("summary.tab"));
    summaryReport = output.report();
    summaryPanel.show(output.report(), output.grouped(), output.notices());

    // The flag is cleared before the call: with pending now null, selectInitialTab selects
    // directly instead of deferring again.
    if (selectInitialTab) {
      selectInitialTab = false;
      selectInitialTab();
    }
  }

  /**
   * Reports a failed rebuild, keeping the previously shown tabs.
   */
  private void failed(final @NotNull Throwable error) {
    pending = null;
    updatingLayer.setText(layer, null);
    // Cancellations and control-flow exceptions are expected ways for a rebuild to end, so only
    // other errors are logged.
    if (!(error instanceof CancellationException) && !(error instanceof ControlFlowException)) {
      LOG.error("Stau Metro could not update the results shown", error);
    }
  }

  /**
   * Whether a rebuild of the shown tabs is running.
   */
  boolean isUpdating() {
    return pending != null;
  }

  /**
   * The running rebuild, or {@code null} if idle.
   */
  @Nullable CancellablePromise<ResultsComputation.Output> pendingUpdate() {
    return pending;
  }

  /**
   * The layer showing the hint while updating.
   */
  @NotNull UpdatingLayer getUpdatingLayer() {
    return updatingLayer;
  }

  /**
   * Re-labels the tabs that are already on display and inserts the ones that just
   * received rows at their position in the order of INITIAL_TABS.
   */
  private void insertTabsOfNewLevels() {
    // levelTabs counts the level tabs already placed, so a new tab lands right after them, behind
    // the summary at index 0. For example, with PROJECT and MODULE shown and FILE_TYPE newly
    // filled, FILE_TYPE is inserted at 1 + 1 = 2, before MODULE. Tabs already shown stay even if
    // their levels lost their rows.
    int levelTabs = 0;
    for (final var initialTab : INITIAL_TABS) {
      final MetricLevel metricLevel = initialTab.getKey();
      final Container tab = tabOf(metricLevel);
      final String longName = LevelNames.longName(metricLevel);
      final int tabIndex = tabbedPane.indexOfComponent(tab);
      if (tabIndex != -1) {
        tabbedPane.setTitleAt(tabIndex, longName);
        ++levelTabs;
      }
      else if (modelOf(metricLevel).hasRows()) {
        tabbedPane.insertTab(longName, null, tab, null, 1 + levelTabs);
        ++levelTabs;
      }
      // Skip other levels
    }
  }

  /**
   * Sets whether the displayed metrics are restricted to violations.
   * This only sets the state read by the next update.
   */
  public void setShowOnlyWarnings(final boolean showOnly) {
    this.showOnlyWarnings = showOnly;
  }

  boolean isShowOnlyWarnings() {
    return showOnlyWarnings;
  }

  /**
   * Sets whether accepted violations remain visible.
   */
  void setShowAccepted(final boolean show) {
    this.showAccepted = show;
  }

  boolean isShowAccepted() {
    return showAccepted;
  }

  /**
   * The acceptance state changed (by an action or by a baseline).
   */
  void baselineChanged() {
    if (currentRun != null) {
      update(TabChange.ADD_NEW);
    }
  }

  /**
   * Sets the profile for the next update without rebuilding the shown rows.
   *
   * @param profile the profile the currently displayed results are calculated with.
   */
  public void setProfile(final @NotNull MetricsProfile profile) {
    this.profile = profile;
  }

  private void showLevelsWithRows() {
    for (final var initialTab : INITIAL_TABS) {
      final MetricLevel level = initialTab.getKey();
      final var tab = tabOf(level);
      if (!modelOf(level).hasRows()) {
        // A tab that is not on display is simply not in the pane. The loop runs over every level,
        // without checking first.
        tabbedPane.remove(tab);
      }
      else {
        // JTabbedPane removes a component before inserting it again, so this moves each filled tab
        // to the end. Walking INITIAL_TABS rebuilds the tabs in its order.
        tabbedPane.add(tab, LevelNames.longName(level));
      }
    }
  }

  /**
   * Identifies the tab component by its level.
   */
  @NotNull JComponent tabOf(final @NotNull MetricLevel level) {
    return tabs.get(level);
  }

  private void showLevelsWithRowsKeepingSelection() {
    // The selected component is remembered because showLevelsWithRows removes and re-adds the
    // tabs. It is selected again only if it is still in the pane.
    final Component selected = tabbedPane.getSelectedComponent();
    showLevelsWithRows();
    if (selected != null && tabbedPane.indexOfComponent(selected) != -1) {
      tabbedPane.setSelectedComponent(selected);
    }
  }

  public JTabbedPane getTabbedPane() {
    return this.tabbedPane;
  }

  public @NotNull JComponent getComponent() {
    return layer;
  }

  @NotNull ResultsTable getTable(final @NotNull MetricLevel level) {
    return tables.get(level);
  }

  @NotNull ResultsFooter getFooter(final @NotNull MetricLevel level) {
    return footers.get(level);
  }

  @NotNull SearchTextField getFilterField(final @NotNull MetricLevel level) {
    return filterFields.get(level);
  }

  @NotNull TableColumnLayout getColumnLayout(final @NotNull MetricLevel level) {
    return layouts.get(level);
  }

  /**
   * The run shown as the bracketed diff values.
   *
   * @return the run shown as the diff, or {@code null} if no diff overlay is active.
   */
  @Nullable MetricsRun getSnapshotRun() {
    return snapshotRun;
  }

  public boolean hasDiffOverlay() {
    return snapshotRun != null;
  }

  /**
   * The level of the selected tab, or {@code null} if the selected tab is the summary.
   */
  public @Nullable MetricLevel getSelectedLevel() {
    // Returns null when the summary is selected or nothing is selected, since neither matches a
    // level tab.
    final Component selected = tabbedPane.getSelectedComponent();
    for (final MetricLevel level : MetricLevel.values()) {
      if (tabOf(level).equals(selected)) {
        return level;
      }
    }
    return null;
  }

  /**
   * Selects the tab most likely wanted at the first glance: the summary if there are
   * problems to solve there, else the first tab of the data display.
   * A rebuild in progress defers the selection until the rows arrive.
   */
  void selectInitialTab() {
    // While a rebuild runs the tabs may still change, so the flag defers the choice to show.
    if (isUpdating()) {
      selectInitialTab = true;
      return;
    }

    final boolean problems = summaryReport != null && !summaryReport.hotSpots().isEmpty();
    // Index 1 is the first level tab. When only the summary is in the pane (one tab), index 0 is
    // used instead.
    tabbedPane.setSelectedIndex(problems || tabbedPane.getTabCount() == 1 ? 0 : 1);
  }

  boolean isSummarySelected() {
    return tabbedPane.getSelectedComponent() == summaryPanel.getComponent();
  }

  @NotNull SummaryPanel getSummaryPanel() {
    return summaryPanel;
  }

  /**
   * Finds the navigation target of the named element in the current run,
   * or {@code null} if no results are shown.
   */
  private @Nullable Supplier<@Nullable Navigatable> locate(final @NotNull MetricLevel level, final @NotNull String elementName) {
    final MetricsRun run = currentRun;
    // Reads currentRun when called, so the summary always navigates within the run shown now.
    return run == null ? null : NavigatableTable.elementOf(run.getResults(level), elementName);
  }

  /**
   * Moves the result table to the element row, resetting a filter hiding it.
   *
   * @return whether the element row was found and selected.
   */
  private boolean showInTable(final @NotNull MetricLevel level, final @NotNull String elementName) {
    final ResultsTable table = tables.get(level);

    // Clearing the text fires the document listener, which resets the model's name filter before
    // the table is searched for the row.
    if (modelOf(level).isHiddenByNameFilter(elementName)) {
      filterFields.get(level).setText("");
    }

    if (!ResultsTableNavigator.selectAndReveal(table, elementName)) {
      return false;
    }

    // Focus moves to the table only when the row was found, so a failed lookup leaves the focus
    // where it was.
    IdeFocusManager.getGlobalInstance().requestFocus(table, true);
    return true;
  }
}
