/*
 * Averages CyclomaticComplexity.calculateBranches over the class's declared methods that have a
 * body, writing total over count as a ratio. Bodiless methods are left out of both sums, and a
 * class with no bodies gets no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Calculates average {@linkplain CyclomaticComplexity cyclomatic} complexity per method in the class.
 */
class AverageOperationComplexityCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }

    int complexity = 0;
    int numMethods = 0;

    // Example: methods scoring 1, 3 and 2 give a total of 6 over 3 methods, written as the ratio
    // 6/3.
    for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
      if (method.getBody() != null) {
        complexity += CyclomaticComplexity.calculateBranches(method);
        numMethods += 1;
      }
    }

    if (numMethods != 0) {
      out.ratio(complexity, numMethods);
    }
  }
}
