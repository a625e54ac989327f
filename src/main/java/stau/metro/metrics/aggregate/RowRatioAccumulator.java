/*
 * Adapts a per-row ratio metric to the accumulator framework. Subclass visitors either call ratios
 * directly or go through the RowTally returned by tally(), and both routes end in the same
 * RowRatios counters. start runs the base setup and, at project level, opens the single project
 * row, so that row exists even if no element is ever visited. finish then hands every row's
 * numerator and denominator to the sink.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElement;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.ResultSink;
import stau.metro.core.RowTally;
import stau.metro.core.RunContext;
import stau.metro.metrics.VisitingAccumulator;

/**
 * The machinery of a metric with one calculation value per row which originates from a
 * ratio: a visitor feeds {@link RowRatios}' counters, {@link #finish} posts them.
 */
public abstract class RowRatioAccumulator extends VisitingAccumulator {

  protected final RowRatios ratios;

  /**
   * Plain add calls map to the numerator, so generic RowTally callers feed the upper part of the
   * ratio.
   */
  private final RowTally tally = new RowTally() {
    @Override
    public void addRows(@NotNull PsiElement element) {
      ratios.addRows(element);
    }

    @Override
    public void add(@NotNull PsiElement element, int count) {
      ratios.addNumerator(element, count);
    }

    @Override
    public void addDenominator(@NotNull PsiElement element, int count) {
      ratios.addDenominator(element, count);
    }
  };

  protected RowRatioAccumulator(Metric metric) {
    super(metric);
    ratios = new RowRatios(metric, staging);
  }

  @Override
  protected final @NotNull RowTally tally() {
    return tally;
  }

  @Override
  public void start(@NotNull RunContext context) {
    super.start(context);
    if (metric.getLevel() == MetricLevel.PROJECT) {
      ratios.addProjectRow(context.getProject());
    }
  }

  @Override
  public final void finish(@NotNull ResultSink sink) {
    ratios.postAll(sink);
  }
}
