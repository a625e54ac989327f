/*
 * Records how many calls to the method the MethodCallMap from the run context holds. The value
 * comes straight from its countCalls, and abstract methods are measured too.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.MethodCallMap;

class NumTimesCalledCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        out.value(context.get(MethodCallMap.INPUT).countCalls(method));
    }
}
