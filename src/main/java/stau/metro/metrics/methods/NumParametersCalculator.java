/*
 * Records the number of declared parameters. A varargs parameter counts as one, a method with no
 * parameters gives 0, and abstract methods are measured too.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;

class NumParametersCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        out.value(method.getParameterList().getParameters().length);
    }
}
