/*
 * Measures the deepest nesting of if statements in a non-abstract method. Nesting.deepest receives
 * levels, which gives the number of nesting levels each element adds.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ControlFlow;
import stau.metro.metrics.psi.MethodTraits;

class ConditionalNestingDepthCalculator implements MethodMeasure {

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    if (MethodTraits.isAbstract(method)) {
      return;
    }
    out.value(Nesting.deepest(method, ConditionalNestingDepthCalculator::levels));
  }

  private static int levels(PsiElement element) {
    // An else-if counts 0, so a chain of else-if branches adds no level beyond its first if.
    return element instanceof PsiIfStatement statement && !ControlFlow.isElseIf(statement) ? 1 : 0;
  }
}
