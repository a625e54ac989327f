/*
 * Records how many types the method's throws clause lists. The count comes from the declaration
 * alone, so abstract methods also get a value; a method declaring throws A, B reports 2.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;

class NumExceptionsThrownCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        out.value(method.getThrowsList().getReferencedTypes().length);
    }
}
