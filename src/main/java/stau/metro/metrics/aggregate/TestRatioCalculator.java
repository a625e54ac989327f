/*
 * Computes the share of test lines among all test and production lines, per row.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.LineCounts;
import stau.metro.metrics.psi.TestSources;

public final class TestRatioCalculator extends RowRatioAccumulator {

  public TestRatioCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        ratios.addRows(file);
        // Test lines enter both the numerator and the denominator, while production lines enter
        // only the denominator: 200 test lines and 800 production lines give 200 over 1000. Files
        // of neither kind still open their rows.
        if (TestSources.isTestCode(file)) {
          int testLines = LineCounts.countLines(file);
          ratios.addNumerator(file, testLines);
          ratios.addDenominator(file, testLines);
        } else if (TestSources.isProductionCode(file)) {
          ratios.addDenominator(file, LineCounts.countLines(file));
        }
      }
    };
  }
}
