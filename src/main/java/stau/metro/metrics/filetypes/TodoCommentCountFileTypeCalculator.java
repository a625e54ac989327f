/*
 * Records, per file, the number of to-do items that the cached per-file input reports, without
 * walking the file's elements.
 */
package stau.metro.metrics.filetypes;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.CurrentFileCache;

/** Counts the `TODO` comments occurring in a given file type. */
class TodoCommentCountFileTypeCalculator extends RowCountAccumulator {
  public TodoCommentCountFileTypeCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        // Rows are registered before the count, so each visited file is recorded even when it
        // reports no items.
        counts.addRows(file);
        counts.add(file, context.get(CurrentFileCache.INPUT).todoItemsInFile(file));
      }
    };
  }
}
