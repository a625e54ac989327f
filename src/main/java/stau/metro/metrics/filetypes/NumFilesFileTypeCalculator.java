/*
 * Adds one per visited file, keyed by the file so it counts towards the row of its file type.
 * Only the file itself is visited, never its children.
 */
package stau.metro.metrics.filetypes;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;

/** Counts the files of a given file type. */
class NumFilesFileTypeCalculator extends RowCountAccumulator {
  public NumFilesFileTypeCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        counts.addRows(file);
        counts.add(file, 1);
      }
    };
  }
}
