/*
 * Computes, per row, the comment-only lines of each file against its remaining lines.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

public final class TrueCommentRatioCalculator extends RowRatioAccumulator {

  public TrueCommentRatioCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        // The comment-only line count comes from the file cache held in the run context.
        int commentLines = context.get(CurrentFileCache.INPUT).commentOnlyLines(file);
        ratios.addRows(file);
        ratios.addNumerator(file, commentLines);
        // The denominator leaves out comment lines: a file of 100 lines with 30 comment-only lines
        // gives 30 over 70.
        ratios.addDenominator(file, LineCounts.countLines(file) - commentLines);
      }
    };
  }
}
