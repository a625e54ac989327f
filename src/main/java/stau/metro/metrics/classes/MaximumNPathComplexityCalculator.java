/*
 * Reports the largest NPath complexity among a class's methods that have a body, as computed by
 * NPathComplexity.ofMethod. Classes that ClassTraits rejects get no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.NPathComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class MaximumNPathComplexityCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        // There is no method count here, unlike the other maximum calculators. A value is reported
        // only when the maximum is above zero.
        long maxNP = 0L;
        for (final PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            if (method.getBody() == null) {
                continue;
            }

            maxNP = Math.max(maxNP, NPathComplexity.ofMethod(method, context));
        }

        // A class whose methods all score 0 therefore gets no value, exactly like one with no
        // method bodies. Example: scores 4 and 12 report 12.
        if (maxNP > 0) {
            out.value(maxNP);
        }
    }
}
