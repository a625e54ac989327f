/*
 * Keeps the set of rows apart from their counts, so posting walks the rows rather than the counts
 * and a row with no increments is still reported. Callers must keep rows, through addRows or
 * addProjectRow, before adding to them. postAll reports whatever rows and counts are held when it
 * is called.
 */
package stau.metro.metrics.aggregate;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.ResultSink;
import stau.metro.metrics.CountsByKey;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.Staging;

/**
 * Staging helper that keeps each row of a count metric registered even when
 * it never sees an increment, and holds the counts behind the engine's staging.
 */
public final class RowCounts {

    private final Metric metric;
    private final StagedSet<Object> rows;
    private final CountsByKey<Object> counts;

    /**
     * Creates a helper for one metric, staging into the given store.
     *
     * @param metric the metric whose rows are kept
     * @param staging the store the rows and counts live in
     */
    public RowCounts(Metric metric, Staging staging) {
        this.metric = metric;
        this.rows = staging.set();
        this.counts = staging.counts();
    }

    /**
     * Keeps every row the element stands for.
     *
     * @param e the element to keep rows for
     */
    public void addRows(PsiElement e) {
        // RowsOf maps the element to the row keys this metric groups it under, and add uses the
        // same mapping, so its amounts land on these rows.
        for (Object row : RowsOf.of(metric, e)) {
            rows.add(row);
        }
    }

    /**
     * Keeps the project row of a project-level metric.
     *
     * @param project the open project the run scans
     */
    public void addProjectRow(Project project) {
        if (metric.getLevel() != MetricLevel.PROJECT) {
            throw new IllegalStateException(
                    "Only the project level has a row without an element: " + metric.getLevel());
        }
        // The Project object itself serves as the row key.
        rows.add(project);
    }

    /**
     * Adds to every row the element stands for; those rows must already be kept.
     *
     * @param e the element whose rows receive the amount
     * @param amount the amount to add
     */
    public void add(PsiElement e, int amount) {
        for (Object row : RowsOf.of(metric, e)) {
            // The check runs only when Java assertions are enabled; without them, an amount for an
            // unkept row is still counted but never posted.
            assert rows.contains(row) : "row not created: " + row;
            counts.add(row, amount);
        }
    }

    /**
     * Reports every kept row with its count.
     *
     * @param sink the sink that receives the results
     */
    public void postAll(ResultSink sink) {
        for (Object row : rows) {
            sink.record(metric, row, counts.get(row));
        }
    }
}
