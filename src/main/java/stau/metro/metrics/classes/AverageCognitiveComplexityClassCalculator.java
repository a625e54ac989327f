/*
 * Averages the cognitive complexity of the class's declared methods that have a body, writing
 * total over count as a ratio. Bodiless methods are left out of both sums, and a class with no
 * bodies gets no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Calculates average {@linkplain CognitiveComplexity cognitive} complexity per method in the class.
 */
class AverageCognitiveComplexityClassCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }

    // Example: bodies scoring 2, 0 and 4 give a total of 6 over 3 methods, written as the ratio
    // 6/3.
    int complexity = 0;
    int numMethods = 0;

    for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
      if (method.getBody() != null) {
        complexity += CognitiveComplexity.calculate(method.getBody());
        numMethods += 1;
      }
    }

    if (numMethods != 0) {
      out.ratio(complexity, numMethods);
    }
  }
}
