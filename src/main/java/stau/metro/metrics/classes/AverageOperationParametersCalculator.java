/*
 * Averages parameter counts over the methods that ClassMembers.declaredMethods returns for a
 * measured class, writing total parameters over method count as a ratio. Unlike the complexity
 * averages, methods without a body are included here.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Calculates average number of parameters per method in the class.
 */
class AverageOperationParametersCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }

    final PsiMethod[] methods = ClassMembers.declaredMethods(aClass);
    int numParameters = 0;
    for (PsiMethod method : methods) {
      // Example: methods with 0, 1 and 2 parameters give the ratio 3/3.
      numParameters += method.getParameterList().getParametersCount();
    }

    out.ratio(numParameters, methods.length);
  }
}
