/*
 * Computes the share of a method's lines that are comment lines. A walking visitor sums
 * LineCounts.countLines over every PsiComment it meets, and out.ratio divides that sum by
 * LineCounts.countLines of the whole method.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.LineCounts;

class CommentRatioMethodCalculator implements MethodMeasure {

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    Visitor visitor = new Visitor();
    method.accept(visitor);
    int codeLines = LineCounts.countLines(method);
    // A zero line count would make the ratio divide by zero, so 0.0 is written instead.
    if (codeLines == 0) {
      out.value(0.0);
    } else {
      out.ratio(visitor.commentLines, codeLines);
    }
  }

  private static class Visitor extends JavaWalkingVisitor {

    /**
     * Holds the running total of comment lines; it grows by the line count of each comment as the
     * walk reaches it.
     */
    private int commentLines = 0;

    @Override
    public void visitComment(@NotNull PsiComment comment) {
      super.visitComment(comment);
      commentLines += LineCounts.countLines(comment);
    }
  }
}
