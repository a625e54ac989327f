/*
 * Reports the largest cyclomatic branch count among a class's methods that have a body, using
 * CyclomaticComplexity.calculateBranches. A class with no such method, or one that ClassTraits
 * rejects, gets no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class MaximumOperationComplexityCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        int maxCC = 0;
        // Counting methods lets a class whose bodies all score 0 still report 0. A class with only
        // bodiless methods reports nothing.
        int numMethods = 0;

        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            final PsiCodeBlock body = method.getBody();
            if (body == null) {
                continue;
            }

            // The whole method is passed, not just its body, while the body check above still
            // decides which methods count. Example: scores 2 and 5 leave maxCC at 5.
            final int cc = CyclomaticComplexity.calculateBranches(method);
            maxCC = Math.max(maxCC, cc);
            numMethods++;
        }

        if (numMethods != 0) {
            out.value(maxCC);
        }
    }
}
