/*
 * Records the call count that the MethodCallMap from the run context gives through
 * countProductCalls for this method. Abstract methods are not excluded.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.MethodCallMap;

class NumTimesCalledProductCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        out.value(context.get(MethodCallMap.INPUT).countProductCalls(method));
    }
}
