/*
 * Reports the highest cognitive complexity among a class's methods that have a body, each scored
 * by CognitiveComplexity.calculate on the body alone. A class with no such method, or one that
 * ClassTraits rejects, gets no value instead of zero.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class MaximumCognitiveComplexityClassCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        int maxCC = 0;
        // maxCC alone cannot tell "no method with a body" apart from "every method scored 0". This
        // count can.
        int numMethods = 0;

        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            final PsiCodeBlock body = method.getBody();
            if (body == null) {
                continue;
            }

            // Only the body block is passed in. Example: scores 0, 3 and 1 leave maxCC at 3.
            final int cc = CognitiveComplexity.calculate(body);
            maxCC = Math.max(maxCC, cc);
            numMethods++;
        }

        // Bodiless-only classes and interfaces end here with nothing written.
        if (numMethods != 0) {
            out.value(maxCC);
        }
    }
}
