/*
 * Shows hot spot groups as a flat, collapsible table. load() precomputes explanation texts and
 * calls order(), which builds a sorted list per group (the group row, then its method rows) and
 * derives the displayed view from the expanded element names. Sorting rebuilds order and view,
 * while expanding or collapsing only rebuilds view. Every mutator fires a full data change,
 * because display row indices are positions in view and shift whenever expansion or sort changes.
 */
package stau.metro.ui.results;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Change;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotGroup;
import stau.metro.hotspots.HotSpotGroups;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.i18n.MetroBundle;
import stau.metro.thresholds.Severity;

/**
 * Table model of the hot spot results: one row per {@link HotSpotGroup}, followed, while the group
 * is {@linkplain #expanded expanded}, by one row per method of the group. Columns: severity,
 * element, category, the excess, the occurrence count, a one-line {@linkplain
 * HotSpotTexts#explanation explanation}, and, with a snapshot only, the {@link Change}.
 */
final class HotSpotTableModel extends AbstractTableModel {

    /**
     * Column indices. CHANGE_COLUMN exists only when snapshot is true, because getColumnCount
     * reports 6 columns otherwise.
     */
    static final int SEVERITY_COLUMN = 0;
    static final int ELEMENT_COLUMN = 1;
    static final int LEVEL_COLUMN = 2;
    static final int EXCESS_COLUMN = 3;
    static final int COUNT_COLUMN = 4;
    static final int EXPLANATION_COLUMN = 5;
    static final int CHANGE_COLUMN = 6;

    /**
     * A row is addressed by its index into groups plus its index into that group's methods; method
     * -1 marks the group's own row.
     */
    private record Row(int group, int method) {
        boolean isChild() {
            return method >= 0;
        }
    }

    private final boolean snapshot;
    /**
     * Keyed by group element name rather than index, so a group keeps its expansion when setGroups
     * puts it at another position. It holds a private copy of the caller's set.
     */
    private final Set<String> expanded;
    private List<HotSpotGroup> groups;
    /**
     * Both explanation lists are parallel to groups by index and computed once per load, so
     * getValueAt and sorting never recompute them.
     */
    private List<String> groupExplanations;
    private List<List<String>> methodExplanations;
    /** The groups in sorted order, each as its group row followed by its sorted method rows. */
    private List<List<Row>> order;
    /** The rows currently displayed: each group's row, and its methods only when expanded. */
    private List<Row> view;

    HotSpotTableModel(@NotNull List<HotSpotGroup> groups, boolean snapshot, @NotNull Set<String> expanded) {
        this.snapshot = snapshot;
        this.expanded = new HashSet<>(expanded);
        load(groups);
    }

    private void load(List<HotSpotGroup> groups) {
        this.groups = groups;
        // Explanations must be set before order(), because sorting on the explanation column reads
        // them through value().
        this.groupExplanations = groups.stream().map(HotSpotTexts::explanation).toList();
        this.methodExplanations = groups.stream()
                .map(group -> group.methods().stream().map(HotSpotTexts::explanation).toList()).toList();
        order();
    }

    /** Replaces the content, keeping the current sort. */
    void setGroups(@NotNull List<HotSpotGroup> groups) {
        load(groups);
        fireTableDataChanged();
    }

    boolean hasSnapshot() {
        return snapshot;
    }

    /** Whether any group carries methods to expand. */
    boolean isNested() {
        return groups.stream().anyMatch(group -> !group.methods().isEmpty());
    }

    @NotNull
    MetricLevel levelAt(int row) {
        HotSpot hotSpot = hotSpotAt(row);
        // A group row without its own hot spot falls back to the group's level.
        return hotSpot == null ? groups.get(view.get(row).group()).level() : hotSpot.level();
    }

    @NotNull
    String elementAt(int row) {
        HotSpot hotSpot = hotSpotAt(row);
        return hotSpot == null ? groups.get(view.get(row).group()).element() : hotSpot.element();
    }

    /** The raw {@link HotSpot} of a row — a method row's own; null for a group row whose group has none. */
    @Nullable
    HotSpot hotSpotAt(int row) {
        return hotSpot(view.get(row));
    }

    /** How many method rows lie nested under the row: the group's size, 0 on a method row. */
    int methodCount(int row) {
        Row at = view.get(row);
        return at.isChild() ? 0 : groups.get(at.group()).methods().size();
    }

    boolean isChild(int row) {
        return view.get(row).isChild();
    }

    /** Whether the row is a group whose methods are currently shown; false on a method row. */
    boolean isExpanded(int row) {
        // The methodCount check keeps a group without methods from ever reporting expanded, even
        // when its element is in the set.
        return methodCount(row) > 0 && expanded.contains(groups.get(view.get(row).group()).element());
    }

    /** The row of a row's group — itself for a group row, the group it nests under for a method row. */
    int groupRow(int row) {
        // Method rows always follow their group row contiguously in view, so walking upward
        // reaches it. For example, with view [G0, G0m1, G0m0, G1], row 2 steps to 1 and then stops
        // at 0.
        if (!isChild(row)) {
            return row;
        }
        int group = view.get(row).group();
        int at = row;
        while (view.get(at).isChild() || view.get(at).group() != group) {
            at--;
        }
        return at;
    }

    /** The row's short name: a method's name within its group's element, else the element column. */
    @NotNull
    String shownName(int row) {
        Row at = view.get(row);
        if (at.isChild()) {
            // A method row's name is made relative to its group's element, while a group row
            // reuses the element column's text.
            return HotSpotGroups.nameIn(elementAt(row), groups.get(at.group()).element());
        }
        return (String) getValueAt(row, ELEMENT_COLUMN);
    }

    /** The current display row of a {@code (level, element)}, or -1 when it isn't among the rows. */
    int rowOf(@NotNull MetricLevel level, @NotNull String element) {
        // The first pass matches displayed rows exactly; a group row without its own hot spot
        // matches on the group's level and element.
        for (int row = 0; row < view.size(); row++) {
            if (levelAt(row) == level && elementAt(row).equals(element)) {
                return row;
            }
        }
        // A method that isn't shown is found at its group's row.
        for (int row = 0; row < view.size(); row++) {
            if (!isChild(row) && groups.get(view.get(row).group()).methods().stream()
                    .anyMatch(method -> method.level() == level && method.element().equals(element))) {
                return row;
            }
        }
        return -1;
    }

    /** Expands or collapses one group — no-op on a row without children, re-asserting the same state, or a method row. */
    void setExpanded(int row, boolean expand) {
        // Only the element set changes here; the sorted order stays as it is.
        if (methodCount(row) == 0 || isExpanded(row) == expand) {
            return;
        }
        String element = groups.get(view.get(row).group()).element();
        if (expand) {
            expanded.add(element);
        } else {
            expanded.remove(element);
        }
        rebuildRows();
        fireTableDataChanged();
    }

    /** Expands every group that has methods. */
    void expandAll() {
        // Groups without methods are left out, matching isExpanded, which would ignore them
        // anyway.
        groups.stream().filter(group -> !group.methods().isEmpty()).forEach(group -> expanded.add(group.element()));
        rebuildRows();
        fireTableDataChanged();
    }

    /** Collapses every group. */
    void collapseAll() {
        expanded.clear();
        rebuildRows();
        fireTableDataChanged();
    }

    /** The groups currently expanded, by element name. */
    @NotNull
    Set<String> expanded() {
        return Set.copyOf(expanded);
    }

    @NotNull
    List<RowSorter.SortKey> sortKeys() {
        return this.sortKeys;
    }

    /**
     * Starts empty, so until sort() is called every comparison ties and rows keep their original
     * group and method indices.
     */
    private List<RowSorter.SortKey> sortKeys = List.of();

    /**
     * Re-sorts by the table's keys — groups by their group row, each group's methods among
     * themselves by the same keys.
     */
    void sort(@NotNull List<? extends RowSorter.SortKey> keys) {
        // order() reads this field, so it must be stored before the call.
        this.sortKeys = List.copyOf(keys);
        order();
        fireTableDataChanged();
    }

    private void order() {
        Comparator<Row> comparator = comparator();
        List<List<Row>> order = new ArrayList<>(groups.size());
        for (int group = 0; group < groups.size(); group++) {
            Row groupRow = new Row(group, -1);
            List<Row> rows = new ArrayList<>();
            for (int method = 0; method < groups.get(group).methods().size(); method++) {
                rows.add(new Row(group, method));
            }
            // Ties fall back to the method index, so equal rows keep a stable, deterministic
            // order. The group row is prepended only after sorting so that it stays first.
            rows.sort(comparator.thenComparingInt(Row::method));
            rows.add(0, groupRow);
            order.add(rows);
        }
        // Groups sort by their group row alone, with ties broken by group index; method rows never
        // move a group.
        order.sort(Comparator.comparing((List<Row> rows) -> rows.get(0), comparator.thenComparingInt(Row::group)));
        this.order = order;
        rebuildRows();
    }

    /** The display rows: each group's row, its methods appended only while expanded. */
    private void rebuildRows() {
        List<Row> view = new ArrayList<>();
        for (List<Row> groupRows : order) {
            view.add(groupRows.get(0));
            if (expanded.contains(groups.get(groupRows.get(0).group()).element())) {
                // For a group without methods, subList(1, 1) is empty and nothing is added.
                view.addAll(groupRows.subList(1, groupRows.size()));
            }
        }
        this.view = view;
    }

    private Comparator<Row> comparator() {
        // Starts as an all-ties comparator; each key is chained after the previous one, so the
        // first key is primary.
        Comparator<Row> comparator = (first, second) -> 0;
        for (RowSorter.SortKey key : sortKeys) {
            // UNSORTED keys are skipped, and so is a key on the change column when the table has
            // only 6 columns.
            if (key.getSortOrder() != SortOrder.UNSORTED && key.getColumn() < getColumnCount()) {
                Comparator<Row> byColumn = byColumn(key.getColumn());
                comparator = comparator.thenComparing(
                        key.getSortOrder() == SortOrder.DESCENDING ? byColumn.reversed() : byColumn);
            }
        }
        return comparator;
    }

    private Comparator<Row> byColumn(int column) {
        return switch (column) {
            // A group row without its own hot spot sorts by its first method, which is ranked()
            // expecting such a group to have at least one method.
            case EXCESS_COLUMN -> Comparator.comparingDouble(row -> ranked(row).maxExcess());
            case COUNT_COLUMN -> Comparator.comparingInt(row -> ranked(row).count());
            case SEVERITY_COLUMN -> Comparator.comparing(row -> ranked(row).severity());
            case CHANGE_COLUMN -> Comparator.comparing(this::change);
            // The element, category and explanation columns compare as strings with natural
            // ordering, so digit runs compare by numeric value.
            default -> Comparator.comparing(row -> (String) value(row, column), StringUtil::naturalCompare);
        };
    }

    /** The hot spot a row sorts by: its own, else its group's first method. */
    private HotSpot ranked(Row row) {
        HotSpot hotSpot = hotSpot(row);
        return hotSpot != null ? hotSpot : groups.get(row.group()).methods().get(0);
    }

    /** A row's own change; without a hot spot, the highest change among its group's methods. */
    private Change change(Row row) {
        HotSpot hotSpot = hotSpot(row);
        // A group row without a hot spot sorts by its methods' highest change, and by Change.NONE
        // when it has no methods.
        return hotSpot != null ? hotSpot.change()
                : groups.get(row.group()).methods().stream().map(HotSpot::change).max(Comparator.naturalOrder())
                .orElse(Change.NONE);
    }

    @Nullable
    private HotSpot hotSpot(Row row) {
        HotSpotGroup group = groups.get(row.group());
        // For a group row this may be null; all callers branch on that case.
        return row.isChild() ? group.methods().get(row.method()) : group.hotSpot();
    }

    @Override
    public int getRowCount() {
        return view.size();
    }

    @Override
    public int getColumnCount() {
        return snapshot ? 7 : 6;
    }

    @Override
    public String getColumnName(int column) {
        return switch (column) {
            // The severity column has no header text.
            case SEVERITY_COLUMN -> "";
            case ELEMENT_COLUMN -> MetroBundle.message("summary.column.element");
            case LEVEL_COLUMN -> MetroBundle.message("summary.column.category");
            case EXCESS_COLUMN -> MetroBundle.message("summary.column.excess");
            case COUNT_COLUMN -> MetroBundle.message("summary.column.count");
            case EXPLANATION_COLUMN -> MetroBundle.message("summary.column.explanation");
            // The default branch serves CHANGE_COLUMN.
            default -> MetroBundle.message("summary.column.change");
        };
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return switch (column) {
            // Declared classes let the table pick type-specific renderers and comparators for
            // severity, excess and count.
            case SEVERITY_COLUMN -> Severity.class;
            case EXCESS_COLUMN -> Double.class;
            case COUNT_COLUMN -> Integer.class;
            default -> String.class;
        };
    }

    @Override
    public Object getValueAt(int row, int column) {
        return value(view.get(row), column);
    }

    private Object value(Row row, int column) {
        HotSpotGroup group = groups.get(row.group());
        HotSpot hotSpot = hotSpot(row);
        // A group row without its own hot spot leaves severity, excess and count empty (null) and
        // shows an empty change.
        if (hotSpot == null) {
            return switch (column) {
                case ELEMENT_COLUMN -> group.element();
                case LEVEL_COLUMN -> HotSpotTexts.level(group.level());
                case EXPLANATION_COLUMN -> groupExplanations.get(row.group());
                case CHANGE_COLUMN -> "";
                default -> null;
            };
        }
        return switch (column) {
            case SEVERITY_COLUMN -> hotSpot.severity();
            case ELEMENT_COLUMN ->
                    hotSpot.level() == MetricLevel.PROJECT ? MetroBundle.message("ui.element.project") : hotSpot.element();
            case LEVEL_COLUMN -> HotSpotTexts.level(hotSpot.level());
            case EXCESS_COLUMN -> hotSpot.maxExcess();
            case COUNT_COLUMN -> hotSpot.count();
            // A group row with its own hot spot still shows the group's explanation.
            case EXPLANATION_COLUMN -> row.isChild() ? methodExplanations.get(row.group()).get(row.method())
                    : groupExplanations.get(row.group());
            // The default branch is the change column, which is reachable only when snapshot is
            // true.
            default -> HotSpotTexts.change(hotSpot.change());
        };
    }
}
