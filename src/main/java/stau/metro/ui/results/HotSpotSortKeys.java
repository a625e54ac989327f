/*
 * Keeps sort keys for the hot-spot table but never reorders rows itself. Header clicks build a new
 * key list of at most three keys and hand it to the consumer, and the current keys are always read
 * back from the model. View and model row indexes are therefore identical, so any reordering has
 * to happen in the model, behind the consumer.
 */
package stau.metro.ui.results;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link RowSorter} for the hot-spot table that keeps up to
 * {@value #MAX_SORT_KEYS} sort keys. The sort keys are read from the model,
 * and the actual sorting is handed to the given consumer.
 */
final class HotSpotSortKeys extends RowSorter<HotSpotTableModel> {
    /**
     * Caps the list built when a new column is clicked: the clicked key plus at most two earlier
     * ones.
     */
    private static final int MAX_SORT_KEYS = 3;

    private final @NotNull HotSpotTableModel model;
    private final @NotNull Consumer<List<SortKey>> sort;

    HotSpotSortKeys(@NotNull HotSpotTableModel model, @NotNull Consumer<List<SortKey>> sort) {
        this.model = model;
        this.sort = sort;
    }

    @Override public HotSpotTableModel getModel() {
        return model;
    }

    @Override public void toggleSortOrder(int column) {
        @NotNull List<? extends SortKey> keys = getSortKeys();
        List<SortKey> next = new ArrayList<>(MAX_SORT_KEYS);
        // Example: with keys [(2,ASC),(0,DESC)], clicking column 2 gives [(2,DESC),(0,DESC)].
        // Clicking column 5 gives [(5,ASC),(2,ASC),(0,DESC)], and any older key beyond the first
        // two left after filtering is dropped.
        if (!keys.isEmpty() && keys.get(0).getColumn() == column) {
            // Re-clicking the primary column flips its direction.
            SortOrder order = keys.get(0).getSortOrder() == SortOrder.ASCENDING
                    ? SortOrder.DESCENDING : SortOrder.ASCENDING;
            next.add(new SortKey(column, order));
            next.addAll(keys.subList(1, keys.size()));
        } else {
            // Clicking another column makes it the primary sort; the excess column starts descending.
            next.add(new SortKey(column, column == HotSpotTableModel.EXCESS_COLUMN
                    ? SortOrder.DESCENDING : SortOrder.ASCENDING));
            // The earlier keys stay below the clicked column as tie-breakers.
            keys.stream().filter(key -> key.getColumn() != column)
                .limit(MAX_SORT_KEYS - 1).forEach(next::add);
        }
        // Going through setSortKeys means an unchanged list causes no sort and no event.
        setSortKeys(next);
    }

    /**
     * Identity mapping: this sorter never reorders rows, so a view row index is already the model
     * row index.
     */
    @Override public int convertRowIndexToModel(int index) {
        return index;
    }

    @Override public int convertRowIndexToView(int index) {
        return index;
    }

    @Override public void setSortKeys(List<? extends SortKey> keys) {
        // Null means no sorting. The copy ensures that the comparison and the consumer see a list
        // the caller can no longer change.
        List<SortKey> next = keys == null ? List.of() : List.copyOf(keys);
        if (next.equals(model.sortKeys())) return;
        // The consumer runs before the event, so listeners that call getSortKeys read the model
        // after the consumer has handled the new keys.
        sort.accept(next);
        fireSortOrderChanged();
    }

    @Override public List<? extends SortKey> getSortKeys() {
        return model.sortKeys();
    }

    /**
     * Both counts come from the model because no rows are ever filtered out.
     */
    @Override public int getViewRowCount() {
        return model.getRowCount();
    }

    @Override public int getModelRowCount() {
        return model.getRowCount();
    }

    // View and model rows are the same, so model changes need no handling here.
    @Override public void modelStructureChanged() {}

    @Override public void allRowsChanged() {}

    @Override public void rowsInserted(int firstRow, int endRow) {}

    @Override public void rowsDeleted(int firstRow, int endRow) {}

    @Override public void rowsUpdated(int firstRow, int endRow) {}

    @Override public void rowsUpdated(int firstRow, int endRow, int column) {}
}
