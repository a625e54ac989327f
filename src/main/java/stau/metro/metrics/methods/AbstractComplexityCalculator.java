/*
 * Computes cyclomatic complexity for every non-abstract method, letting subclasses pass over
 * elements through isReducible. The negation of isReducible goes to
 * CyclomaticComplexity.calculate, so its predicate is true exactly for the elements a subclass
 * does not call reducible.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.psi.MethodTraits;

abstract class AbstractComplexityCalculator implements MethodMeasure {

  protected abstract boolean isReducible(PsiElement element);

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    // Abstract methods are skipped and leave out without a value.
    if (!MethodTraits.isAbstract(method)) {
      out.value(CyclomaticComplexity.calculate(method, x -> !isReducible(x)));
    }
  }
}
