/*
 * Records the ForeignData.ofMethod result as the method's measurement. Nothing is written for
 * methods that MethodTraits reports as abstract.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ForeignData;
import stau.metro.metrics.psi.MethodTraits;

class AccessToForeignDataMethodCalculator implements MethodMeasure {

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    // The early return leaves out untouched, so an abstract method gets no value at all rather
    // than zero.
    if (MethodTraits.isAbstract(method)) {
      return;
    }
    out.value(ForeignData.ofMethod(method));
  }
}
