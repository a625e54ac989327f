/*
 * Counts Javadoc lines inside a method. It sums LineCounts.countLines over every PsiDocComment
 * that the walking visitor reaches in the method's tree.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.javadoc.PsiDocComment;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.LineCounts;

class JavadocLinesOfCodeMethodCalculator implements MethodMeasure {
  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context,
                      @NotNull Measurement out) {
    Visitor visitor = new Visitor();
    method.accept(visitor);
    out.value(visitor.javadocLines);
  }

  private static class Visitor extends JavaWalkingVisitor {
    /**
     * Starts at zero, so a method whose walk meets no doc comment reports 0.
     */
    private int javadocLines = 0;

    @Override
    public void visitDocComment(@NotNull PsiDocComment comment) {
      super.visitDocComment(comment);
      // The count is added after the super call, so each doc comment reached adds its own line
      // count once.
      javadocLines += LineCounts.countLines(comment);
    }
  }
}
