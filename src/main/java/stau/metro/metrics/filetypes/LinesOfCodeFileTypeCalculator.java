/*
 * Records, per file, its line count from LineCounts, keyed by the file so the count adds to the
 * row of its file type. Only the file itself is visited, never its children.
 */
package stau.metro.metrics.filetypes;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.LineCounts;

/** Counts the lines of code in a given file type. */
class LinesOfCodeFileTypeCalculator extends RowCountAccumulator {
  public LinesOfCodeFileTypeCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        // Rows are registered before the count, so an empty file is still recorded with 0.
        counts.addRows(file);
        counts.add(file, LineCounts.countLines(file));
      }
    };
  }
}
