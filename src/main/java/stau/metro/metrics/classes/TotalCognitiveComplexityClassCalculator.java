/*
 * Adds up the cognitive complexity of every non-abstract method declared directly in a class,
 * scoring each body with CognitiveComplexity. Classes that ClassTraits.isMeasuredClass rejects
 * record nothing. A measured class with no methods records 0.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.MethodTraits;

// calculates class total cognitive complexity
class TotalCognitiveComplexityClassCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }
        int complexity = 0;
        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            // Abstract methods are skipped, and any null body that still reaches calculate adds 0.
            if (!MethodTraits.isAbstract(method)) {
                complexity += CognitiveComplexity.calculate(method.getBody());
            }
        }
        out.value(complexity);
    }
}
