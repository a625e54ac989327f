/*
 * Stores how one metric table is shown: the sort column by index and by id, the sort direction,
 * column order, widths and hidden columns, serialized as XML attributes and lists. Every accessor
 * locks StauMetroConfig.LOCK, the same monitor the owning config uses. List setters copy their
 * input into new ArrayLists, and getters return unmodifiable views, so stored lists change only
 * through setters. setSort and setColumns update related fields in one locked step, so no reader
 * sees a half-updated sort or column set.
 */
package stau.metro.settings;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@Tag("table_layout")
public final class MetricTableSpecification {
    @Attribute("sort_column")
    private int sortColumn = 0;
    @Attribute("ascending")
    private boolean ascending = true;
    // Id of the sort column, stored next to its positional index `sort_column`.
    @Attribute("sort_column_id")
    private @Nullable String sortColumnId = null;
    /**
     * The empty valueAttributeName writes each id as the text of its own c element inside
     * column_order, not as an attribute.
     */
    @XCollection(
            propertyElementName = "column_order",
            elementName = "c",
            valueAttributeName = "",
            style = XCollection.Style.v2
    )
    private List<String> columnOrder = new ArrayList<>();
    /**
     * Widths are a separate list; setColumns replaces it together with columnOrder in one locked
     * step.
     */
    @XCollection(
            propertyElementName = "column_widths",
            elementName = "w",
            valueAttributeName = "",
            style = XCollection.Style.v2
    )
    private List<Integer> columnWidths = new ArrayList<>();
    // Hidden columns. `@Property(surroundWithTag=false)` writes them directly under <table_layout>.
    @Property(surroundWithTag = false)
    @XCollection(
            elementName = "hidden_column",
            valueAttributeName = "",
            style = XCollection.Style.v2
    )
    private List<String> hiddenColumns = new ArrayList<>();

    /**
     * The XML serializer builds instances through this no-argument constructor before filling in
     * the annotated fields.
     */
    public MetricTableSpecification() {
    }

    public int getSortColumn() {
        synchronized (StauMetroConfig.LOCK) {
            return sortColumn;
        }
    }

    public void setSortColumn(int sortColumn) {
        synchronized (StauMetroConfig.LOCK) {
            this.sortColumn = sortColumn;
        }
    }

    public boolean isAscending() {
        synchronized (StauMetroConfig.LOCK) {
            return ascending;
        }
    }

    public void setAscending(boolean ascending) {
        synchronized (StauMetroConfig.LOCK) {
            this.ascending = ascending;
        }
    }

    public @Nullable String getSortColumnId() {
        synchronized (StauMetroConfig.LOCK) {
            return sortColumnId;
        }
    }

    public void setSortColumnId(@Nullable String sortColumnId) {
        synchronized (StauMetroConfig.LOCK) {
            this.sortColumnId = sortColumnId;
        }
    }

    @SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
    public List<String> getColumnOrder() {
        synchronized (StauMetroConfig.LOCK) {
            // The view wraps the list held at this moment; setters and reset assign a new list
            // instead of changing this one, so a view obtained earlier keeps showing the old
            // contents.
            return Collections.unmodifiableList(columnOrder);
        }
    }

    public void setColumnOrder(List<String> columnOrder) {
        synchronized (StauMetroConfig.LOCK) {
            // Copying keeps later changes to the caller's list out of the stored layout; a null
            // argument throws here, and the field is left unchanged.
            this.columnOrder = new ArrayList<>(columnOrder);
        }
    }

    @SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
    public List<Integer> getColumnWidths() {
        synchronized (StauMetroConfig.LOCK) {
            return Collections.unmodifiableList(columnWidths);
        }
    }

    public void setColumnWidths(List<Integer> columnWidths) {
        synchronized (StauMetroConfig.LOCK) {
            this.columnWidths = new ArrayList<>(columnWidths);
        }
    }

    @SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
    public List<String> getHiddenColumns() {
        synchronized (StauMetroConfig.LOCK) {
            return Collections.unmodifiableList(hiddenColumns);
        }
    }

    public void setHiddenColumns(List<String> hiddenColumns) {
        synchronized (StauMetroConfig.LOCK) {
            this.hiddenColumns = new ArrayList<>(hiddenColumns);
        }
    }

    /** Restores the defaults: first column ascending, no stored column order/widths, nothing hidden. */
    public void reset() {
        // New lists are assigned rather than the old ones cleared, so views handed out earlier
        // keep their old contents.
        synchronized (StauMetroConfig.LOCK) {
            sortColumn = 0;
            ascending = true;
            sortColumnId = null;
            columnOrder = new ArrayList<>();
            columnWidths = new ArrayList<>();
            hiddenColumns = new ArrayList<>();
        }
    }

    /** Sets the sort column (index and id) and direction together. */
    public void setSort(int sortColumn, @Nullable String sortColumnId, boolean ascending) {
        // All three values change under one lock hold, so a reader never pairs a new index with an
        // old id or direction.
        synchronized (StauMetroConfig.LOCK) {
            this.sortColumn = sortColumn;
            this.sortColumnId = sortColumnId;
            this.ascending = ascending;
        }
    }

    /** Sets the persisted column order/widths together. */
    public void setColumns(List<String> columnOrder, List<Integer> columnWidths) {
        synchronized (StauMetroConfig.LOCK) {
            this.columnOrder = new ArrayList<>(columnOrder);
            this.columnWidths = new ArrayList<>(columnWidths);
        }
    }

    /**
     * Deep copy used by MetricDisplaySpecification.copy: each list is rebuilt, so the copy shares
     * no mutable list with this object, while the String and Integer elements are immutable and
     * may be shared.
     */
    MetricTableSpecification copy() {
        synchronized (StauMetroConfig.LOCK) {
            var result = new MetricTableSpecification();
            result.sortColumn = sortColumn;
            result.ascending = ascending;
            result.sortColumnId = sortColumnId;
            result.columnOrder = new ArrayList<>(columnOrder);
            result.columnWidths = new ArrayList<>(columnWidths);
            result.hiddenColumns = new ArrayList<>(hiddenColumns);
            return result;
        }
    }
}
