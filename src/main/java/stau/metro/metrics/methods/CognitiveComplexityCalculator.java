/*
 * Records the cognitive complexity of a method's body, as computed by
 * CognitiveComplexity.calculate.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.MethodTraits;

class CognitiveComplexityCalculator implements MethodMeasure {

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    // Abstract methods write no value; for any other method the result of getBody is passed
    // straight through.
    if (!MethodTraits.isAbstract(method)) {
      out.value(CognitiveComplexity.calculate(method.getBody()));
    }
  }
}
