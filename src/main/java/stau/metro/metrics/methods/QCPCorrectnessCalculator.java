/*
 * Records a weighted sum of counts from QCPCounts for the method, with cyclomatic complexity
 * weighted twice.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class QCPCorrectnessCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        if(MethodTraits.isAbstract(method)) {
            return; // Leave unspecified.
        }

        QCPCounts counts = QCPCounts.of(method, context);

        // For example, difficulty 3, control statements 2, executable statements 5 and cyclomatic
        // complexity 3 give 3 + 2 + 5 + 2 × 3 = 16.
        out.value(counts.halsteadDifficulty()
                + counts.controlStatements()
                + counts.executableStatements()
                + 2 * counts.cyclomaticComplexity());
    }
}
