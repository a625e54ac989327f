/*
 * Gathers the seven raw counts that both QCP method scores combine, and caches them per method so
 * the two calculators share a single computation. The Halstead length and difficulty come from the
 * file-level Halstead data. Cyclomatic complexity, executable statements and nesting depth come
 * from their own calculators. The two nested visitors each walk the method body once, one to count
 * control statements and one to count branches.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiBreakStatement;
import com.intellij.psi.PsiContinueStatement;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.complexity.FileHalstead;
import stau.metro.metrics.complexity.HalsteadVisitor;
import stau.metro.metrics.psi.ControlFlow;
import stau.metro.metrics.psi.CurrentFileCache;

/// Shared raw inputs for the QCP reliability and maintainability calculators.
record QCPCounts(int halsteadLength, double halsteadDifficulty,
                 int cyclomaticComplexity, int controlStatements,
                 int executableStatements, int branchStatements,
                 int maxNestingDepth) {

    /**
     * Both QCP calculators call this for the same method, and the cache lookup lets them reuse one
     * result; the lambda builds the counts only when the cache asks for them.
     */
    static QCPCounts of(final @NotNull PsiMethod method,
                        final @NotNull RunContext context) {
        return context.get(CurrentFileCache.INPUT).methodValue(
                method,
                QCPCounts.class,
                m -> countsOf(m, FileHalstead.ofMethod(m, context)));
    }

    private static QCPCounts countsOf(final @NotNull PsiMethod method,
                                      final @NotNull HalsteadVisitor halstead) {
        // The two counters are separate visitors, so the method tree is walked once for each.
        final ControlStatementCounter control = new ControlStatementCounter();
        method.accept(control);

        final BranchCounter branches = new BranchCounter();
        method.accept(branches);

        // The argument order must match the record components: a swapped int would still compile
        // but would feed the wrong weight in the score formulas.
        return new QCPCounts(halstead.getLength(),
                             halstead.getDifficulty(),
                             CyclomaticComplexity.calculateBranches(method),
                             control.controlStatements,
                             NumExecutableStatementsCalculator.count(method),
                             branches.branches,
                             NestingDepthCalculator.depthOf(method, false));
    }

    /// Counts continue statements and breaks that do not leave a switch.
    private static final class BranchCounter
            extends JavaRecursiveElementWalkingVisitor {
        /**
         * Accumulates across the whole walk, so each instance serves exactly one method.
         */
        private int branches = 0;

        @Override
        public void visitContinueStatement(
                @NotNull PsiContinueStatement statement) {
            branches++;
            // Calling super keeps the recursive walk descending into nested statements.
            super.visitContinueStatement(statement);
        }

        @Override
        public void visitBreakStatement(@NotNull PsiBreakStatement statement) {
            // A break that only leaves a switch case is not counted, while a break out of a loop
            // is. For example, one continue plus two case-ending breaks in a switch gives a count
            // of 1.
            if (!ControlFlow.isSwitchBreak(statement)) {
                branches++;
            }
            super.visitBreakStatement(statement);
        }
    }
}
