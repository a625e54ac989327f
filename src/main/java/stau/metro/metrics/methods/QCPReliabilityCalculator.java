/*
 * Scores a concrete method's reliability from the shared QCP counts, putting the heaviest weights
 * on complexity and nesting.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class QCPReliabilityCalculator implements MethodMeasure {

    @Override
    public void measure(final @NotNull PsiMethod method,
                        final @NotNull RunContext context,
                        final @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method)) {
            return;
        }

        final QCPCounts counts = QCPCounts.of(method, context);
        // For the same inputs as the maintainability example (10, 1, 3, 0, 2, 4), the score is
        // 10+2+9+0+2+4 = 27.
        out.value(counts.halsteadLength() +
                  2 * counts.maxNestingDepth() +
                  3 * counts.cyclomaticComplexity() +
                  counts.branchStatements() +
                  counts.controlStatements() +
                  counts.executableStatements());
    }
}
