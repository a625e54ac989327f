/*
 * Reports NPathComplexity.ofMethod for a method, passing the run context through unchanged.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.NPathComplexity;
import stau.metro.metrics.psi.MethodTraits;

/** {@link NPathComplexity#ofMethod(PsiMethod, RunContext) NPATH complexity} for a method. */
class NPathComplexityCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        // Abstract methods get no value written to out at all, rather than a zero.
        if (!MethodTraits.isAbstract(method))
            out.value(NPathComplexity.ofMethod(method, context));
    }
}
