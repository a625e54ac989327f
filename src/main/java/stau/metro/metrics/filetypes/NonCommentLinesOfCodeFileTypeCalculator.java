/*
 * Computes, per file, the lines that are not comment-only by subtracting the cached comment-only
 * line count from the file's total. It visits only the file and never its children.
 */
package stau.metro.metrics.filetypes;

import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

/** Counts the lines of code that are not comment text. */
class NonCommentLinesOfCodeFileTypeCalculator extends RowCountAccumulator {
  public NonCommentLinesOfCodeFileTypeCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        // We do not count plain-text loc.
        if (file.getFileType() == PlainTextFileType.INSTANCE) return;

        // A 120-line file with 20 comment-only lines records 100. Plain-text files return earlier,
        // so no row is added for them.
        int ncloc = LineCounts.countLines(file)
            - context.get(CurrentFileCache.INPUT).commentOnlyLines(file);
        counts.addRows(file);
        counts.add(file, ncloc);
      }
    };
  }
}
