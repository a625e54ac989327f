/*
 * Base for count metrics: subclasses supply a visitor that fills counts, other code may feed the
 * same counts through the tally, and finish posts every kept row. A project-level metric also
 * keeps one row for the project at start, so that row is reported even when nothing was added.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.ResultSink;
import stau.metro.core.RowTally;
import stau.metro.core.RunContext;
import stau.metro.metrics.VisitingAccumulator;

/**
 * Accumulates counts keyed by an element row, wired to the {@link RowCounts} staging helper.
 * Covers whole counts and weighted sums alike.
 */
public abstract class RowCountAccumulator extends VisitingAccumulator {

    /** The per-row counts this accumulator fills, readable by subclasses. */
    protected final RowCounts counts;

    /**
     * Creates the accumulator for one metric.
     *
     * @param metric the metric to compute
     */
    protected RowCountAccumulator(Metric metric) {
        super(metric);
        this.counts = new RowCounts(metric, staging);
    }

    // Forwards rows and amounts to the counts; ratio denominators are unsupported.
    private final RowTally tally = new RowTally() {

        @Override
        public void addRows(@NotNull PsiElement element) {
            counts.addRows(element);
        }

        @Override
        public void add(@NotNull PsiElement element, int amount) {
            counts.add(element, amount);
        }

        @Override
        public void addDenominator(@NotNull PsiElement element, int amount) {
            throw new UnsupportedOperationException("Not a ratio metric: " + metric.getId());
        }
    };

    @Override
    protected final @NotNull RowTally tally() {
        return tally;
    }

    @Override
    public void start(@NotNull RunContext context) {
        super.start(context);
        // Guarded here because addProjectRow throws for any other level.
        if (metric.getLevel() == MetricLevel.PROJECT) {
            counts.addProjectRow(context.getProject());
        }
    }

    @Override
    public final void finish(@NotNull ResultSink sink) {
        counts.postAll(sink);
    }
}
