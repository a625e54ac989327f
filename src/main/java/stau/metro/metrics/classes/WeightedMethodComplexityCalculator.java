/*
 * Adds up CyclomaticComplexity.calculateBranches over the methods declared directly in each
 * measured class, skipping abstract ones. Unmeasured classes record nothing, and a class with no
 * concrete methods records 0.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

// calculates sum of cyclomatic complexities of all methods in a class.
class WeightedMethodComplexityCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }
        int complexity = 0;
        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            if (!method.hasModifierProperty(PsiModifier.ABSTRACT)) {
                // Example: two concrete methods scoring 3 and 1, plus one abstract method, give 4.
                complexity += CyclomaticComplexity.calculateBranches(method);
            }
        }
        out.value(complexity);
    }
}
