/*
 * Scores a concrete method's maintainability by weighting the shared QCP counts, putting the most
 * weight on Halstead length.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class QCPMaintainabilityCalculator implements MethodMeasure {

    @Override
    public void measure(final @NotNull PsiMethod method,
                        final @NotNull RunContext context,
                        final @NotNull Measurement out) {
        // Abstract methods have no body, so no value is written for them at all.
        if (MethodTraits.isAbstract(method)) {
            return;
        }

        final QCPCounts counts = QCPCounts.of(method, context);
        // With length 10, 4 executable statements, 2 control statements, depth 1, complexity 3 and
        // no branches, the score is 30+4+2+1+6+0 = 43.
        out.value(3 * counts.halsteadLength() +
                  counts.executableStatements() +
                  counts.controlStatements() +
                  counts.maxNestingDepth() +
                  2 * counts.cyclomaticComplexity() +
                  counts.branchStatements());
    }
}
