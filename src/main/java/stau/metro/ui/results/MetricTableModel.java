/*
 * Swing table model for metric results at one level: one row per measured object and one column
 * per enabled metric of the profile, plus the element column. Results, an optional snapshot for
 * comparison and optional scopes are kept side by side. Rows are the union of objects from results
 * and snapshot, kept in a sorted list (allRows) and a name-filtered view of it (rows). Columns
 * come from the metrics of both results, ordered and hidden by the table specification, which also
 * persists the sort. A background caller can precompute a Rows order with the static rows() and
 * hand it to show(), which reuses it only if the sort still matches.
 */
package stau.metro.ui.results;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.Direction;
import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.core.Metric;
import stau.metro.core.MetricAbbreviationComparator;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.ElementNames;
import stau.metro.run.MetricsResult;
import stau.metro.settings.MetricTableSpecification;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Table model: values per object in rows and for metrics in columns.
 */
class MetricTableModel extends AbstractTableModel implements MetricRows {

  /**
   * Column id of the element column; it never collides with a metric id lookup, so the profile has
   * no instance for it and it can never be hidden.
   */
  @NonNls
  private static final String ELEMENT_ID = "@element";

  /**
   * The value for {@link #sortColumn ordering by no column}: worst first.
   */
  static final int NO_SORT_COLUMN = -1;

  /**
   * Fixed for the model's lifetime; icons, element names and the element column header are all
   * derived from it.
   */
  private final MetricLevel level;
  private final MetricTableSpecification tableSpecification;

  /**
   * Replaced by show(); isKnownColumn and rebuildColumns look metrics up here, so a new profile
   * takes effect only on the next column rebuild.
   */
  private MetricsProfile profile;
  private MetricsResult results;
  @Nullable
  private MetricsResult snapshotResults = null;
  /** Selected scope, or null whole results. */
  @Nullable
  private MetricsResult scopeResults = null;
  /** Scope of the snapshot, or null whole snapshot. */
  @Nullable
  private MetricsResult snapshotScopeResults = null;
  /** Ordered ids of the shown columns. */
  private List<String> columnIds = List.of();
  /** The enabled instances for the {@link #columnIds}. It is null for global ids as "@element". */
  private List<@Nullable MetricInstance> instances = List.of();
  /**
   * Every object of results and snapshot in sort order, before the name filter; sortRows reorders
   * this list in place.
   */
  private List<String> allRows = List.of();
  /**
   * The rows the table shows: either the same list as allRows when no filter is active, or a
   * filtered copy, so it must be recomputed after every change to allRows.
   */
  private List<String> rows = List.of();

  /**
   * The name filter as it was given by the user (trimmed). Matched against the displayed element
   * names (see {@link #getElementText}).
   */
  private String nameFilter = "";
  /**
   * All metrics of the {@link #profile} that have a column, hidden ones included, in column order.
   */
  private List<MetricInstance> available = List.of();
  /**
   * Icons looked up in the current results; snapshotIcons is the fallback for objects that exist
   * only in the snapshot.
   */
  private ElementIcons icons;
  @Nullable
  private ElementIcons snapshotIcons = null;
  /**
   * Index into columnIds, not a column id, so it has to be resolved again whenever the columns are
   * rebuilt (see resolveSort).
   */
  private int sortColumn = NO_SORT_COLUMN;
  private boolean ascending = true;

  /**
   * A sort order: a column id (a metric or {@value #ELEMENT_ID}) with a direction, or no column at all
   * – {@link #WORST_FIRST problems first}.
   *
   * @param columnId the column being sorted by, <code>null</code> for
   * {@link #WORST_FIRST problems first}
   */
  record Sort(@Nullable String columnId, boolean ascending) {

    /** No column at all: bad values first. */
    static final Sort WORST_FIRST = new Sort(null, true);

    /**
     * Reads the active sort out of the given specification, falling back to {@link #WORST_FIRST}
     * while it is attached to a column that is hidden.
     */
    static @NotNull Sort of(@NotNull MetricTableSpecification specification) {
      // A hidden sort column cannot be clicked or seen, so the stored id is ignored and the
      // bad-values-first order is used instead of sorting by an invisible column.
      String id = specification.getSortColumnId();
      return id == null || specification.getHiddenColumns().contains(id) ? WORST_FIRST
                                                                        : new Sort(id, specification.isAscending());
    }
  }

  /**
   * Rows for given metric results with their order already computed, ready to be shown fast.
   *
   * @param order the rows as the model shows them, already in the right order.
   */
  record Rows(@NotNull MetricsResult results,
              @Nullable MetricsResult snapshotResults,
              @Nullable MetricsResult scopeResults,
              @Nullable MetricsResult snapshotScopeResults,
              @NotNull List<String> order,
              @NotNull Sort sort) {
  }

  /**
   * Creates a model over the whole results with no scope and no snapshot.
   */
  MetricTableModel(@NotNull MetricsResult results,
                   @NotNull MetricLevel level,
                   @NotNull MetricTableSpecification tableSpecification,
                   @NotNull MetricsProfile profile) {
    this(results, null, level, tableSpecification, profile);
  }

  /**
   * Builds columns, rows and sort from scratch; the snapshot starts absent and can be added later
   * with setSnapshotResults or setResults.
   */
  MetricTableModel(@NotNull MetricsResult results,
                   @Nullable MetricsResult scopeResults,
                   @NotNull MetricLevel level,
                   @NotNull MetricTableSpecification tableSpecification,
                   @NotNull MetricsProfile profile) {
    this.results = results;
    this.scopeResults = scopeResults;
    this.level = level;
    this.tableSpecification = tableSpecification;
    this.profile = profile;
    this.icons = new ElementIcons(results, level);
    // Must run after every field above is set, because rebuild reads the profile, specification
    // and results.
    rebuild();
  }

  /**
   * Creates a model from a precomputed Rows; if the sort stored in the specification differs from
   * the one the rows were computed with, take sorts again.
   */
  MetricTableModel(@NotNull Rows rows,
                   @NotNull MetricLevel level,
                   @NotNull MetricTableSpecification tableSpecification,
                   @NotNull MetricsProfile profile) {
    this.level = level;
    this.tableSpecification = tableSpecification;
    this.profile = profile;
    // Results and icons are set before take because its rebuildColumns and possible re-sort read
    // them.
    this.results = rows.results();
    this.icons = new ElementIcons(results, level);
    take(rows);
  }

  /**
   * Computes the rows and their order for the given metric results, see {@link #show}.
   */
  static @NotNull Rows rows(@NotNull MetricsResult results,
                            @Nullable MetricsResult snapshotResults,
                            @Nullable MetricsResult scopeResults,
                            @Nullable MetricsResult snapshotScopeResults,
                            @NotNull MetricsProfile profile,
                            @NotNull Sort sort) {
    // the metrics with their columns, see rebuildColumns
    List<MetricInstance> shown = new ArrayList<>();
    // Same candidate set as rebuildColumns (all enabled metrics of both results, hidden ones
    // included), so a precomputed order matches what sortRows would produce.
    for (Metric metric : metricsOf(results, snapshotResults)) {
      MetricInstance instance = profile.getMetricInstance(metric);
      if (instance != null) {
        shown.add(instance);
      }
    }

    // a criterion that the columns no longer provide does not stand in
    String id = sort.columnId();
    // Without this check a sort id of a metric that is no longer among the results would reach
    // sort, where the metric lookup finds nothing and orElseThrow fails.
    boolean isColumn = ELEMENT_ID.equals(id) || shown.stream().anyMatch(shownInstance -> shownInstance.getMetric().getId().equals(id));
    Sort applied = isColumn ? sort : Sort.WORST_FIRST;

    // The order is computed on a fresh list and copied into the record, so the returned Rows is
    // not tied to any model's mutable lists.
    List<String> order = elementsOf(results, snapshotResults);
    sort(order, results, shown, applied);
    return new Rows(results, snapshotResults, scopeResults, snapshotScopeResults, List.copyOf(order), applied);
  }

  /**
   * Adopts already computed rows for the given profile. Faster than {@link #setResults},
   * as the row order need not be computed again if the sort is unchanged.
   *
   * @param computed for the next {@link #getResults() results}, see {@link #rows}
   * @param profile  the profile the rows have been computed with
   */
  void show(@NotNull Rows computed, @NotNull MetricsProfile profile) {
    // Profile, results and icons are swapped before take, because take rebuilds columns from them
    // and compares the resulting sort with the computed one.
    this.profile = profile;
    this.results = computed.results();
    this.icons = new ElementIcons(results, level);
    take(computed);
    // A structure change rather than a data change, since the set of columns may differ with new
    // results or a new profile.
    fireTableStructureChanged();
  }

  /**
   * Adopts the already computed rows, apart from the name filter, which is applied here.
   */
  private void take(Rows computed) {
    this.snapshotResults = computed.snapshotResults();
    this.scopeResults = computed.scopeResults();
    this.snapshotScopeResults = computed.snapshotScopeResults();
    // Recreated whenever the snapshot changes so getElementIcon never falls back to icons of an
    // old snapshot.
    this.snapshotIcons = snapshotResults == null ? null : new ElementIcons(snapshotResults, level);
    rebuildColumns();
    // Sort is a record, so this compares the column id and direction, not column indices; the
    // precomputed order is reused even if the sort column moved to another index.
    if (currentSort().equals(computed.sort())) {
      // the fast path: adopt the precomputed order
      allRows = new ArrayList<>(computed.order());
      applyNameFilter();
    } else {
      // the sort differs from the computed one: sort again
      allRows = elementsOf(results, snapshotResults);
      sortRows();
    }
  }

  /**
   * Hides the rows whose current displayed element name does not match the search expression
   * (see {@link NameFilter}).
   *
   * @param text text of the element name search field. An empty string deactivates the filtering.
   */
  void setNameFilter(@NotNull String text) {
    // Trimming first means "abc" and " abc " count as the same filter, and the early return then
    // skips a needless refilter and table event.
    String trimmed = text.trim();
    if (trimmed.equals(nameFilter)) {
      return;
    }
    nameFilter = trimmed;
    applyNameFilter();
    fireTableDataChanged();
  }

  /**
   * @return whether the <code>element</code> is hidden by the active {@link #setNameFilter name filter}.
   */
  boolean isHiddenByNameFilter(@NotNull String element) {
    // An element that is not in the table at all (neither in allRows nor rows) is not reported as
    // hidden by the filter; e.g. with filter "Foo", an element "Bar" in allRows returns true, an
    // unknown element returns false.
    return !nameFilter.isEmpty() && !rows.contains(element) && allRows.contains(element);
  }

  /**
   * @return The user entered name filter <code>String</code>.
   */
  @NotNull
  String getNameFilter() {
    return nameFilter;
  }

  private void applyNameFilter() {
    // With no filter rows becomes the very same list as allRows, so no copy is made.
    if (nameFilter.isEmpty()) {
      rows = allRows;
      return;
    }
    Predicate<String> matches = NameFilter.of(nameFilter);
    List<String> matching = new ArrayList<>();
    for (String key : allRows) {
      // Uses the same name computation as getElementText, so the filter matches exactly what the
      // element column displays.
      String name = ElementNames.of(level, results, snapshotResults, key);
      if (matches.test(name)) {
        matching.add(key);
      }
    }
    rows = matching;
  }

  /**
   * @return whether the column with the given id is hidden from the table.
   */
  boolean isColumnHidden(@NotNull String id) {
    return tableSpecification.getHiddenColumns().contains(id);
  }

  /**
   * Shows or hides the column with the given id.
   * The element column always stays shown.
   *
   * @param id     column id (metric id or the global element column).
   * @param hidden whether the column is hidden.
   */
  void setColumnHidden(@NotNull String id, boolean hidden) {
    // Ignoring the element column keeps it always visible, and skipping an unchanged state avoids
    // rewriting the specification and firing a structure change.
    if (ELEMENT_ID.equals(id) || isColumnHidden(id) == hidden) {
      return;
    }
    // A copy is edited and written back through setHiddenColumns, so the specification list itself
    // is not changed in place.
    List<String> hiddenColumns = new ArrayList<>(tableSpecification.getHiddenColumns());
    if (hidden) {
      hiddenColumns.add(id);
    } else {
      hiddenColumns.remove(id);
    }
    tableSpecification.setHiddenColumns(hiddenColumns);
    columnsChanged();
  }

  /**
   * Resets the column layout of the table specification.
   */
  void resetLayout() {
    tableSpecification.reset();
    columnsChanged();
  }

  private void columnsChanged() {
    // The sort is captured before the rebuild because resolveSort inside rebuildColumns may reset
    // it to NO_SORT_COLUMN when the sort column disappears.
    Sort before = currentSort();
    rebuildColumns();
    // Comparing by id means a mere reordering of columns keeps the row order; only a changed id or
    // direction triggers a re-sort.
    if (!currentSort().equals(before)) {
      // e.g. the sort column was hidden, sort by the default instead
      sortRows();
    }
    fireTableStructureChanged();
  }

  private Sort currentSort() {
    // Maps the index back to an id so the sort can be compared across column rebuilds, see take
    // and columnsChanged.
    return sortColumn == NO_SORT_COLUMN ? Sort.WORST_FIRST : new Sort(getColumnId(sortColumn), ascending);
  }


  /**
   * Change the sort of rows by the values of the column <code>column</code>.
   *
   * @param column    sorting column
   * @param ascending <code>true</code> for sorting ascending, else <code>false</code>
   */
  public void changeSort(int column, boolean ascending) {
    sortColumn = column;
    this.ascending = ascending;
    // Both the index and the id are stored, so resolveSort can later find the column again by id
    // after the layout changes.
    tableSpecification.setSort(column, getColumnId(column), ascending);
    sortRows();
    fireTableDataChanged();
  }

  /**
   * Resets to "bad values first", discarding a chosen sort column.
   */
  void sortWorstFirst() {
    sortColumn = NO_SORT_COLUMN;
    ascending = true;
    // Index 0 with a null id records "no sort column"; resolveSort only looks at the id, so it
    // maps back to NO_SORT_COLUMN.
    tableSpecification.setSort(0, null, true);
    sortRows();
    fireTableDataChanged();
  }

  @Override
  public int getColumnCount() {
    return columnIds.size();
  }

  @Override
  public String getColumnName(int column) {
    // The element column has no metric instance, so it is titled by the level name instead of an
    // abbreviation.
    if (isElementColumn(column)) {
      return LevelNames.shortName(level);
    }
    // Metric columns carry their instance at the same index as their id in columnIds, since
    // rebuildColumns fills both lists in one pass.
    MetricInstance instance = instances.get(column);
    return instance.getMetric().getAbbreviation();
  }

  /**
   * @return the column id (metric id) of visible column at index <code>column</code>.
   */
  public @NotNull String getColumnId(int column) {
    return columnIds.get(column);
  }

  /**
   * @return <code>true</code> if it is the column showing the names of the measured objects,
   * else <code>false</code>
   */
  public boolean isElementColumn(int column) {
    return ELEMENT_ID.equals(columnIds.get(column));
  }

  /**
   * @return whether column <code>id</code> is the element column or a metric of the profile.
   */
  boolean isKnownColumn(@NotNull String id) {
    // Looks the id up in the current profile, so ids of metrics that are not enabled in the
    // profile count as unknown even if they appear in the specification.
    return ELEMENT_ID.equals(id) || profile.getMetricInstance(id) != null;
  }

  /**
   * @return index of the element column (e.g. class, package), or <code>-1</code>
   */
  public int getElementColumn() {
    return columnIds.indexOf(ELEMENT_ID);
  }

  /**
   * @return the measured object shown in <code>row</code>, or <code>null</code> for a row out of range.
   */
  @Nullable
  String getMeasuredObjectAtRow(int row) {
    // Out-of-range rows, including -1 from a cleared selection, give null instead of throwing,
    // unlike getValueAt.
    return row >= 0 && row < rows.size() ? rows.get(row) : null;
  }

  boolean hasRows() {
    // Based on allRows, so it stays true while the name filter hides every row.
    return !allRows.isEmpty();
  }

  int getElementRowCount() {
    return rows.size();
  }

  /**
   * @return whether total and mean rows make sense: there are shown rows and the scope has more than one element.
   */
  boolean hasSummaryRows() {
    // Example: a scope with one element gives no total or mean, since both would just repeat that
    // single row.
    return !rows.isEmpty() && scopeElementCount() > 1;
  }

  private int scopeElementCount() {
    // Without any scope the count is the number of all objects of results and snapshot together,
    // filter ignored.
    if (scopeResults == null && snapshotScopeResults == null) {
      return allRows.size();
    }
    Set<String> keys = new HashSet<>(Arrays.asList(getScopeResults().getMeasuredObjects()));
    // Without a snapshot scope the whole snapshot is counted, matching getSnapshotScopeResults;
    // the union means an object present in both is counted once.
    MetricsResult snapshotScope = snapshotScopeResults != null ? snapshotScopeResults : snapshotResults;
    if (snapshotScope != null) {
      keys.addAll(Arrays.asList(snapshotScope.getMeasuredObjects()));
    }
    return keys.size();
  }

  /**
   * Returns the actual row of the measured object <code>measuredObject</code>.
   */
  int getRowOfMeasuredObject(@NotNull String measuredObject) {
    return rows.indexOf(measuredObject);
  }

  @Override
  @Nullable
  public Icon getElementIcon(int row) {
    String measured = getMeasuredObjectAtRow(row);
    if (measured == null) {
      return null;
    }
    // Objects that exist only in the snapshot have no icon in the current results, so the snapshot
    // icons are tried next.
    Icon icon = icons.of(measured);
    return icon == null && snapshotIcons != null
           ? snapshotIcons.of(measured)
           : icon;
  }

  @Override
  public String getElementText(int row, String value) {
    // The row index is not used; the name comes only from the element key and both results.
    return ElementNames.of(level, results, snapshotResults, value);
  }

  public MetricInstance getMetricForColumn(int column) {
    return instances.get(column);
  }

  public MetricInstance[] getMetricInstances() {
    // Returns all metric instances with a column, hidden ones included, as a new array in column
    // order.
    return available.toArray(MetricInstance[]::new);
  }

  public MetricsResult getResults() {
    return results;
  }

  /**
   * @return results of selected scope or whole results, if none scope is selected.
   */
  @NotNull MetricsResult getScopeResults() {
    return scopeResults != null ? scopeResults : results;
  }

  /**
   * @return snapshot results of selected scope or whole snapshot results, if none scope is selected.
   */
  private @Nullable MetricsResult getSnapshotScopeResults() {
    return snapshotScopeResults != null ? snapshotScopeResults : snapshotResults;
  }

  public void setResults(MetricsResult newResults) {
    this.results = newResults;
    // Only the scope of the current results is dropped; the snapshot and its scope stay as they
    // are.
    this.scopeResults = null;
    this.icons = new ElementIcons(newResults, level);
    refresh();
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  public int getSortColumn() {
    return sortColumn;
  }

  /**
   * @return whether a click on <code>column</code> sorts ascending first: always for the element
   * column, for metrics only when higher values are better.
   */
  boolean sortsAscendingFirst(int column) {
    // Names read best A to Z, so the element column always starts ascending.
    if (isElementColumn(column)) {
      return true;
    }
    // Without a catalog concept, or for metrics where lower is better, the first click sorts
    // descending so the largest values appear on top.
    MetricConcept concept = MetricCatalog.getInstance().conceptFor(instances.get(column).getMetric());
    return concept != null && concept.direction() == Direction.HIGHER_IS_BETTER;
  }

  @Override
  @Nullable
  public Object getValueAt(int rowIndex, int columnIndex) {
    boolean element = isElementColumn(columnIndex);
    // Throws for a row out of range; callers pass only indices below getRowCount.
    String measured = rows.get(rowIndex);
    if (element) {
      return measured;
    }
    Metric metric = instances.get(columnIndex).getMetric();
    Double current = results.getValueForMetric(metric, measured);
    // With a snapshot each cell is a Pair of current and snapshot value, either of which may be
    // null when the object is missing in one of the results.
    return snapshotResults == null
           ? current
           : Pair.create(current, snapshotResults.getValueForMetric(metric, measured));
  }

  /**
   * @param total whether to return the {@link MetricsResult#getTotalForMetric total} or the
   *              {@link MetricsResult#getAverageForMetric average} of the selected scope, or of
   *              the whole results without a scope.
   * @return the summary for the column and scope, decorated like {@link #getValueAt}
   */
  @Nullable Object getSummaryValueAt(int column, boolean total) {
    if (isElementColumn(column)) {
      // The element column of a summary row shows a localized label instead of an element name.
      return MetroBundle.message(total ? "ui.table.row-total" : "ui.table.row-mean");
    }
    Metric metric = instances.get(column).getMetric();
    MetricsResult scope = getScopeResults();
    Double current = total
                     ? scope.getTotalForMetric(metric)
                     : scope.getAverageForMetric(metric);
    // Same pairing as getValueAt, so renderers can treat summary cells like normal cells.
    MetricsResult snapshotScope = getSnapshotScopeResults();
    if (snapshotScope == null) {
      return current;
    }
    return Pair.create(current, total
                                ? snapshotScope.getTotalForMetric(metric)
                                : snapshotScope.getAverageForMetric(metric));
  }

  public boolean hasSnapshot() {
    return snapshotResults != null;
  }

  public boolean hasSnapshotFor(@NotNull Metric metric) {
    return hasSnapshotFor(results, snapshotResults, metric);
  }

  /**
   * Whether the metric has values in both results - both parts of a comparison. Without a snapshot
   * not a single value is looked at.
   */
  static boolean hasSnapshotFor(@NotNull MetricsResult results,
                                @Nullable MetricsResult snapshotResults,
                                @NotNull Metric metric) {
    // The snapshot check comes first, so without a snapshot neither result is scanned.
    return snapshotResults != null && hasValues(results, metric) && hasValues(snapshotResults, metric);
  }

  /**
   * @return a copy of the rows currently exposed to the model, after filtering and sorting.
   */
  @NotNull
  List<String> rowsNow() {
    // An immutable copy, so later filtering or sorting does not change what the caller holds.
    return List.copyOf(rows);
  }

  /**
   * @return the snapshot currently shown, or <code>null</code>.
   */
  @Nullable MetricsResult snapshotResults() {
    return snapshotResults;
  }

  /**
   * @return the level the model has been created for; it never changes afterwards.
   */
  @NotNull MetricLevel level() {
    return level;
  }

  private static boolean hasValues(MetricsResult result, Metric metric) {
    for (String measured : result.getMeasuredObjects()) {
      // Stops at the first object with a value; returns false for results without measured
      // objects.
      if (result.getFractionForMetric(metric, measured) != null) {
        return true;
      }
    }
    return false;
  }

  public boolean isAscending() {
    return ascending;
  }

  public void setSnapshotResults(@Nullable MetricsResult newSnapshotResults) {
    this.snapshotResults = newSnapshotResults;
    // A new snapshot invalidates its old scope, while the scope of the current results is kept.
    this.snapshotScopeResults = null;
    this.snapshotIcons = newSnapshotResults == null ? null : new ElementIcons(newSnapshotResults, level);
    rebuild();
    fireTableStructureChanged();
  }

  public void setResults(MetricsResult newResults,
                         @Nullable MetricsResult newSnapshotResults) {
    // Clears both scopes, so the table then covers the whole results and snapshot.
    setResults(newResults, newSnapshotResults, null, null);
  }

  /**
   * Sets results, snapshot and their scopes at once. A <code>null</code> scope stands for the
   * whole results.
   */
  void setResults(@NotNull MetricsResult newResults,
                  @Nullable MetricsResult newSnapshotResults,
                  @Nullable MetricsResult newScopeResults,
                  @Nullable MetricsResult newSnapshotScopeResults) {
    this.results = newResults;
    this.icons = new ElementIcons(newResults, level);
    // The snapshot icons are replaced together with the snapshot so the fallback in getElementIcon
    // uses matching data.
    this.snapshotResults = newSnapshotResults;
    this.snapshotIcons = newSnapshotResults == null ? null : new ElementIcons(newSnapshotResults, level);
    this.scopeResults = newScopeResults;
    this.snapshotScopeResults = newSnapshotScopeResults;
    refresh();
  }

  private void refresh() {
    rebuild();
    fireTableStructureChanged();
  }


  private void rebuild() {
    rebuildColumns();
    // Columns are rebuilt first because sortRows reads available and the sort resolved by
    // rebuildColumns.
    allRows = elementsOf(results, snapshotResults);
    sortRows();
  }

  private void rebuildColumns() {
    // all column candidates by metric, sorted by abbreviation (enabled ones only) ...
    Map<String, MetricInstance> byId = new LinkedHashMap<>();
    // Sorting by abbreviation gives the default column order that ColumnOrder.complete falls back
    // on for ids the specification does not list.
    metricsOf(results, snapshotResults).stream()
            .sorted(new MetricAbbreviationComparator())
            .forEach(metric -> {
              MetricInstance metricInstance = profile.getMetricInstance(metric);
              if (metricInstance != null) {
                byId.put(metric.getId(), metricInstance);
              }
            });
    // ... put into the order from the table specification
    List<String> known = new ArrayList<>(byId.size() + 1);
    // The element column is always among the known ids, so it appears in every layout.
    known.add(ELEMENT_ID);
    known.addAll(byId.keySet());
    // Merges the stored order with the known ids, so new metrics get a place and the stored order
    // is kept where it applies.
    List<String> everyColumn = ColumnOrder.complete(tableSpecification.getColumnOrder(), known);

    // the subset to show: only metric columns can be hidden, columns without an instance
    // (like the element column) always stay
    Set<String> hidden = new HashSet<>(tableSpecification.getHiddenColumns());
    List<String> shown = new ArrayList<>(everyColumn.size());
    List<@Nullable MetricInstance> shownInstances = new ArrayList<>(everyColumn.size());
    // all metrics, hidden ones included, in the order of the table
    List<MetricInstance> every = new ArrayList<>(everyColumn.size());
    for (String id : everyColumn) {
      MetricInstance instance = byId.get(id);
      if (instance != null) {
        every.add(instance);
      }
      // Only ids with an instance can be hidden; an id without one, like the element column, is
      // always shown with a null instance.
      if (instance != null && hidden.contains(id)) {
        continue;
      }
      shown.add(id);
      shownInstances.add(instance);
    }
    columnIds = shown;
    instances = shownInstances;
    available = every;

    // Runs after columnIds is final, because the persisted sort column is looked up there by id.
    resolveSort();
  }

  private static Set<Metric> metricsOf(MetricsResult results, @Nullable MetricsResult snapshotResults) {
    // Insertion order keeps metrics of the current results ahead of those only in the snapshot;
    // duplicates collapse.
    Set<Metric> metrics = new LinkedHashSet<>(Arrays.asList(results.getMetrics()));
    if (snapshotResults != null) {
      metrics.addAll(Arrays.asList(snapshotResults.getMetrics()));
    }
    return metrics;
  }

  /**
   * Objects of both metric results. May also contain objects without metrics.
   */
  private static List<String> elementsOf(MetricsResult results, @Nullable MetricsResult snapshotResults) {
    // Current objects come first, then objects found only in the snapshot; an object in both
    // appears once.
    Set<String> keys = new LinkedHashSet<>(Arrays.asList(results.getMeasuredObjects()));
    if (snapshotResults != null) {
      keys.addAll(Arrays.asList(snapshotResults.getMeasuredObjects()));
    }
    return new ArrayList<>(keys);
  }

  /**
   * Keeps {@link #sortColumn} and {@link #ascending} in sync with the persisted sort column,
   * falling back to {@link #NO_SORT_COLUMN} when that column is not shown.
   */
  private void resolveSort() {
    String id = tableSpecification.getSortColumnId();
    // indexOf yields -1 for a hidden or vanished column, which the next check folds into
    // NO_SORT_COLUMN.
    int column = id == null ? NO_SORT_COLUMN : columnIds.indexOf(id);
    if (column >= 0) {
      sortColumn = column;
      ascending = tableSpecification.isAscending();
    } else {
      // no sort column or its column is not shown
      sortColumn = NO_SORT_COLUMN;
      ascending = true;
    }
  }

  /**
   * Sorts by the current column and applies {@link #setNameFilter name filter}: a new row order
   * invalidates the filtering as well.
   */
  private void sortRows() {
    // Sorts over all available metrics, so the worst-first order also counts problems of hidden
    // columns.
    sort(allRows, results, available, currentSort());
    applyNameFilter();
  }

  /**
   * Sorts the <code>elements</code> by the column of <code>sort</code> (a metric id or
   * {@link #ELEMENT_ID}, no column for "bad values first").
   * Deterministic: ties resort by element name, missing values smallest.
   */
  private static void sort(List<String> elements,
                           MetricsResult results,
                           List<MetricInstance> available,
                           Sort sort) {
    // Natural comparison puts "Item2" before "Item10" and is the tie-break in every sort order
    // below.
    Comparator<String> byName = StringUtil::naturalCompare;
    String id = sort.columnId();
    if (id == null) {
      elements.sort(worstFirst(elements, results, available).thenComparing(byName));
      return;
    }
    if (ELEMENT_ID.equals(id)) {
      // Sorting by the element column uses keys, not displayed names, and needs no metric lookup.
      elements.sort(sort.ascending() ? byName : byName.reversed());
      return;
    }
    Metric metric = available.stream().map(MetricInstance::getMetric)
            .filter(candidate -> candidate.getId().equals(id))
            .findFirst()
            .orElseThrow();
    // nullsFirst puts objects without a value at the top in ascending order; reversing the whole
    // comparator moves them to the bottom when descending, e.g. values 3, null, 1 sort to null, 1,
    // 3 and then 3, 1, null.
    Comparator<String> byValue = Comparator.comparing(row -> results.getValueForMetric(metric, row),
                                                      Comparator.nullsFirst(Comparator.naturalOrder()));
    // Only the value comparison is reversed; the name tie-break stays ascending in both
    // directions.
    if (!sort.ascending()) {
      byValue = byValue.reversed();
    }
    elements.sort(byValue.thenComparing(byName));
  }

  /**
   * The "bad values first" order: the highest severity at the top, equal severities by the greatest
   * excess over the crossed threshold, then by the greatest number of problems.
   *
   * @return a comparator without a name tie-break - the caller adds it.
   */
  private static Comparator<String> worstFirst(List<String> rows,
                                               MetricsResult results,
                                               List<MetricInstance> available) {
    // Per-row summary of threshold problems; NONE lets rows without any problem share one instance
    // and sort below all others.
    record Problems(int severity, double maxExcess, int count) {
      static final Problems NONE = new Problems(0, 0, 0);
    }
    List<Pair<Metric, List<Limit>>> withLimits = new ArrayList<>();
    for (MetricInstance instance : available) {
      // Metrics without effective limits are dropped up front, so the per-row loop only assesses
      // metrics that can cause a problem.
      List<Limit> limits = ThresholdResolver.effectiveLimits(instance);
      if (!limits.isEmpty()) {
        withLimits.add(Pair.create(instance.getMetric(), limits));
      }
    }
    Map<String, Problems> problems = new HashMap<>(rows.size());
    for (String row : rows) {
      int severity = 0;
      double maxExcess = 0;
      int count = 0;
      for (Pair<Metric, List<Limit>> metricLimits : withLimits) {
        Double value = results.getValueForMetric(metricLimits.getFirst(), row);
        Assessment assessment = ThresholdResolver.assess(metricLimits.getSecond(), value);
        // A missing value is never counted as a problem here, even if the assessment reports one,
        // since no excess can be computed without it.
        if (assessment.severity().isProblem() && value != null) {
          double excess = Crossing.excess(value, Objects.requireNonNull(assessment.crossed()));
          // The first excess is taken as it is rather than compared with the initial 0, so the
          // maximum is taken only over crossed thresholds.
          maxExcess = count == 0 ? excess : Math.max(maxExcess, excess);
          // Errors rank above warnings; e.g. a row with one error of excess 1 sorts above a row
          // with one warning of excess 5.
          severity = Math.max(severity, assessment.severity() == Severity.ERROR ? 2 : 1);
          count++;
        }
      }
      // Every row gets an entry before sorting, so the lookups in the comparator below never find
      // null.
      problems.put(row, count == 0 ? Problems.NONE : new Problems(severity, maxExcess, count));
    }
    // Each key is reversed on its own: higher severity first, then larger excess, then more
    // problems; e.g. two warning rows with excess 2 and 4 put the 4 first.
    return Comparator.<String>comparingInt(key -> problems.get(key).severity()).reversed()
            .thenComparing(Comparator.<String>comparingDouble(key -> problems.get(key).maxExcess()).reversed())
            .thenComparing(Comparator.<String>comparingInt(key -> problems.get(key).count()).reversed());
  }
}
