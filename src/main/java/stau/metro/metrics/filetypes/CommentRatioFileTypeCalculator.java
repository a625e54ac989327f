/*
 * Measures comment lines against all lines, per file. During the walk each comment's line count is
 * added as a numerator, and after the walk the file's total line count is added once as the
 * denominator.
 */
package stau.metro.metrics.filetypes;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowRatioAccumulator;
import stau.metro.metrics.psi.LineCounts;
import stau.metro.metrics.psi.PsiWalkingVisitor;

/** Calculates the ratio of comment lines to all lines for a given file type. */
class CommentRatioFileTypeCalculator extends RowRatioAccumulator {
  public CommentRatioFileTypeCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new Visitor();
  }

  private class Visitor extends PsiWalkingVisitor {
    @Override
    public void visitFile(@NotNull PsiFile file) {
      ratios.addRows(file);
      super.visitFile(file);

      // Denominator is all lines.
      ratios.addDenominator(file, LineCounts.countLines(file));
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      super.visitElement(element);

      // A 100-line file with comments of 3 and 2 lines adds numerators 3 and 2 against a
      // denominator of 100, which gives a ratio of 5/100.
      if (element instanceof PsiComment) {
        ratios.addNumerator(element, LineCounts.countLines(element));
      }
    }
  }
}
