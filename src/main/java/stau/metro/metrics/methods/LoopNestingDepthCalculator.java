/*
 * Measures how deeply loops nest in a method by giving Nesting.deepest a weight function. Each
 * for, foreach, while and do statement weighs one level, and every other element weighs none.
 * Methods that MethodTraits.isAbstract flags get no value.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhileStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

/** Deepest nesting of loops ({@code for}/foreach/{@code while}/{@code do}) within a method. */
class LoopNestingDepthCalculator implements MethodMeasure {
  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context,
                      @NotNull Measurement out) {
    if (MethodTraits.isAbstract(method)) {
      return;
    }
    out.value(Nesting.deepest(method, LoopNestingDepthCalculator::levels));
  }

  /**
   * Only the four loop statement types return 1. An if or block between two loops returns 0, so it
   * adds no level of its own.
   */
  private static int levels(PsiElement element) {
    return (element instanceof PsiForStatement
        || element instanceof PsiForeachStatement
        || element instanceof PsiWhileStatement
        || element instanceof PsiDoWhileStatement) ? 1 : 0;
  }
}
