/*
 * Keeps the set of rows apart from their maxima, so postAll walks the rows and reports a row even
 * if no sample was offered to it. Rows must be kept, through addRows or addProjectRow, before
 * samples are offered to them. postAll reports whatever is held when it is called.
 */
package stau.metro.metrics.aggregate;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.ResultSink;
import stau.metro.metrics.MaximaByKey;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.Staging;

/**
 * Staging helper that keeps each row of a maximum metric registered even when
 * it never sees a sample, and holds the maxima behind the engine's staging.
 */
public final class RowMaxima {

    private final Metric metric;
    private final StagedSet<Object> rows;
    private final MaximaByKey<Object> maxima;

    /**
     * Creates a helper for one metric, staging into the given store.
     *
     * @param metric the metric whose rows are kept
     * @param staging the store the rows and maxima live in
     */
    public RowMaxima(Metric metric, Staging staging) {
        this.metric = metric;
        this.rows = staging.set();
        this.maxima = staging.maxima();
    }

    /**
     * Keeps every row the element stands for.
     *
     * @param e the element to keep rows for
     */
    public void addRows(PsiElement e) {
        // Uses the same RowsOf mapping as offer, so samples for this element reach the rows kept
        // here.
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
        // The Project object is the row key.
        rows.add(project);
    }

    /**
     * Offers the sample to every row the element stands for; those rows must already be kept.
     *
     * @param e the element whose rows receive the sample
     * @param value the sample offered against each row
     */
    public void offer(PsiElement e, int value) {
        for (Object row : RowsOf.of(metric, e)) {
            // Checked only with Java assertions enabled; without them, a sample for an unkept row
            // is still held by the maxima, but postAll never reports it.
            assert rows.contains(row) : "row not created: " + row;
            maxima.offer(row, value);
        }
    }

    /**
     * Reports every kept row with its maximum.
     *
     * @param sink the sink that receives the results
     */
    public void postAll(ResultSink sink) {
        // Each row's value is read from maxima at posting time, after every sample for that row
        // has been offered.
        for (Object row : rows) {
            sink.record(metric, row, maxima.get(row));
        }
    }
}
