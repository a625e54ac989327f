/*
 * Base for maximum metrics: subclasses supply a visitor that offers samples, other code may offer
 * through the tally, and finish posts the maximum of every kept row. A project-level metric keeps
 * its project row from start, so that row is reported even without samples.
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
 * Tracks the maximum sample per element row, wired to the {@link RowMaxima}
 * staging helper.
 */
public abstract class RowMaximumAccumulator extends VisitingAccumulator {

    /** The per-row maxima this accumulator raises, readable by subclasses. */
    protected final RowMaxima maxima;

    /**
     * Creates the accumulator for one metric.
     *
     * @param metric the metric to compute
     */
    protected RowMaximumAccumulator(Metric metric) {
        super(metric);
        this.maxima = new RowMaxima(metric, staging);
    }

    // Forwards rows and samples to the maxima; ratio denominators are unsupported.
    private final RowTally tally = new RowTally() {

        @Override
        public void addRows(@NotNull PsiElement element) {
            maxima.addRows(element);
        }

        @Override
        public void add(@NotNull PsiElement element, int amount) {
            // Here an amount is a sample competing for the maximum, not a value added to a sum.
            maxima.offer(element, amount);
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
        if (metric.getLevel() == MetricLevel.PROJECT) {
            maxima.addProjectRow(context.getProject());
        }
    }

    @Override
    public final void finish(@NotNull ResultSink sink) {
        maxima.postAll(sink);
    }
}
