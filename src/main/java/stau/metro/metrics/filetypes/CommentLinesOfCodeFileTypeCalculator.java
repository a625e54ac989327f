/*
 * Sums the lines of every comment in each visited file. The visitor walks the file's whole element
 * tree and adds each comment's line count to the inherited counts, keyed by that comment element.
 */
package stau.metro.metrics.filetypes;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.LineCounts;
import stau.metro.metrics.psi.PsiWalkingVisitor;

/** Counts the lines of code comment text in a given file type. */
class CommentLinesOfCodeFileTypeCalculator extends RowCountAccumulator {
  public CommentLinesOfCodeFileTypeCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiWalkingVisitor() {
      @Override public void visitFile(@NotNull PsiFile file) {
        // Registers the file's rows before the walk, so a file without any comment is still
        // recorded.
        counts.addRows(file);
        super.visitFile(file);
      }

      @Override public void visitElement(@NotNull PsiElement element) {
        super.visitElement(element);

        // A comment spanning three lines adds 3.
        if (element instanceof PsiComment) {
          counts.add(element, LineCounts.countLines(element));
        }
      }
    };
  }
}
