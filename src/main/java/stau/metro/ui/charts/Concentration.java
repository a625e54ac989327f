/*
 * Ranks one snapshot's elements that have a positive current value from largest to smallest,
 * recording each one's share of their sum and the running cumulative share. of builds the
 * immutable rows and counts in a single pass. elementsFor then scans those rows for the first
 * cumulative share that reaches a target.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartElement;

/**
 * Concentration — how much of the snapshot's total the few elements with the
 * largest values carry: the accumulation from largest to smallest over the elements
 * carrying the measure, each row's share of the total, and how many elements reach
 * a target share. Zero values and missing values are excluded from the rows.
 */
public record Concentration(@NotNull List<Row> rows, double total,
                            int zeroCount, int valuedCount) {

    private static final double TOLERANCE = 1e-12;

    /** One element in accumulation order. */
    public record Row(@NotNull String name, double value, double share,
                      double cumulative, @NotNull Severity zone) {
    }

    /**
     * Build the concentration of one snapshot's elements by {@code current}.
     */
    public static @NotNull Concentration of(@NotNull List<ChartElement> elements) {
        List<ChartElement> positive = new ArrayList<>();
        int valued = 0;
        for (ChartElement element : elements) {
            Double value = element.current();
            if (value == null) {
                continue;
            }
            valued++;
            // Every non-null value counts as valued, but only values above zero get rows, so
            // zeroCount also covers any negative values.
            if (value > 0.0) {
                positive.add(element);
            }
        }
        positive.sort(Comparator.comparingDouble(ChartElement::current).reversed()
                .thenComparing(ChartElement::name));
        double total = positive.stream().mapToDouble(ChartElement::current).sum();
        List<Row> rows = new ArrayList<>(positive.size());
        double running = 0.0;
        for (ChartElement element : positive) {
            double value = element.current();
            running += value;
            // Values 6, 3 and 1 give total 10, shares 0.6, 0.3 and 0.1, and cumulative 0.6, 0.9
            // and 1.0; with no positive values the loop never runs, so the zero total is never
            // divided by.
            rows.add(new Row(element.name(), value, value / total,
                    running / total, element.currentZone()));
        }
        return new Concentration(List.copyOf(rows), total, valued - positive.size(), valued);
    }

    /**
     * The fewest elements, taken from the largest, whose accumulated share reaches
     * the target.
     */
    public int elementsFor(double share) {
        for (int i = 0; i < rows.size(); i++) {
            // The tolerance lets a target of 1.0 match a final cumulative that rounding left just
            // below it; with the rows above, a target of 0.8 returns 2.
            if (rows.get(i).cumulative() >= share - TOLERANCE) {
                return i + 1;
            }
        }
        // Reached only when no row meets the target, and an empty row list returns 0.
        return rows.size();
    }
}
