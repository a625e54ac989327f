/*
 * Pairs a display label with an optional aspect selection for one group of the metric tree;
 * toString returns only the label, the text a default tree renderer shows for a node holding it.
 */
package stau.metro.ui.profile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.AspectSelection;

/**
 * A named group in the profile editor's metric tree.
 *
 * <p>The label is shown as the group's node text. {@link #aspect()} is {@code null} for groups that
 * are not backed by an aspect selection.
 */
record MetricTreeGroup(@NotNull @Nls String label, @Nullable AspectSelection aspect) {

    @Override
    public @NotNull String toString() {
        return label;
    }
}
