/*
 * Lets the cell renderer ask a table model about rows. It reports whether a row is a total or
 * average row, both of which default to no, and gives the icon and display text of an element.
 */
package stau.metro.ui.results;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * The row information the cell renderer reads from a table model: which rows are summary rows,
 * and the icon and text of an element cell.
 */
interface MetricRows {
    default boolean isTotalRow(int row) {
        return false;
    }

    default boolean isAverageRow(int row) {
        return false;
    }

    default boolean isSummaryRow(int row) {
        // Summary rows are exactly the total and average rows unless an implementation overrides
        // this.
        return isTotalRow(row) || isAverageRow(row);
    }

    @Nullable Icon getElementIcon(int row);

    String getElementText(int row, String element);
}
