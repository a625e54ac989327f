/*
 * Keeps the set of rows that a ratio metric reports, with a numerator and a denominator count per
 * row, all created from one Staging. Each element is resolved to its rows through RowsOf, so one
 * call may touch zero, one or several rows. Rows must be added before counts go to them. postAll
 * reports only the rows in the set, with one record per row.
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
 * Per-row numerator and denominator counters; the counting machinery beneath
 * {@link RowRatioAccumulator}.
 */
public final class RowRatios {
  private final Metric metric;
  private final StagedSet<Object> rows;
  private final CountsByKey<Object> numerators;
  private final CountsByKey<Object> denominators;

  public RowRatios(Metric metric, Staging staging) {
    this.metric = metric;
    this.rows = staging.set();
    this.numerators = staging.counts();
    this.denominators = staging.counts();
  }

  public void addRows(PsiElement element) {
    for (Object row : RowsOf.of(metric, element)) {
      rows.add(row);
    }
  }

  public void addProjectRow(Project project) {
    if (metric.getLevel() != MetricLevel.PROJECT) {
      throw new IllegalStateException(
          "Only the project level has a row without an element: " + metric.getLevel());
    }
    rows.add(project);
  }

  public void addNumerator(PsiElement element, int count) {
    for (Object row : RowsOf.of(metric, element)) {
      // When assertions are enabled, an element whose rows were never added fails here. Otherwise
      // its count is stored but never posted, since postAll walks only the rows.
      assert rows.contains(row) : "row not created: " + row;
      numerators.add(row, count);
    }
  }

  public void addDenominator(PsiElement element, int count) {
    for (Object row : RowsOf.of(metric, element)) {
      assert rows.contains(row) : "row not created: " + row;
      denominators.add(row, count);
    }
  }

  public void postAll(ResultSink sink) {
    for (Object row : rows) {
      sink.record(metric, row, numerators.get(row), denominators.get(row));
    }
  }
}
