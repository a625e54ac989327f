/*
 * Records how many type parameters the method declares itself, ignoring the class's own type
 * parameters. For <K, V> void f(), that is 2.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;

class NumTypeParametersCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        out.value(method.getTypeParameters().length);
    }
}
