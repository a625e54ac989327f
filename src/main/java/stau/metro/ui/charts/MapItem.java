package stau.metro.ui.charts;

import org.jetbrains.annotations.NotNull;

import stau.metro.ui.results.ChartElement;

/**
 * One drawn element of the chart map.
 *
 * @param element   project element drawn here
 * @param shortName name drawn on the element without the chain of packages leading to it, which
 *                  the folders of the map already place
 * @param lines     lines of the element
 * @param fill      tint of the element
 */
record MapItem(

    @NotNull ChartElement element,

    @NotNull String shortName,

    int lines,

    @NotNull MapFill fill

) implements MapNode {
}
