/*
 * Counts the statements in a method, nested ones included, and records the total. Empty statements
 * and braces-only block statements are not counted. Lambdas and local or anonymous classes are
 * walked too, so their statements add to the enclosing method's count.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiEmptyStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumStatementsCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        if(MethodTraits.isAbstract(method)) {
            return; // Leave unspecified.
        }

        Visitor visitor = new Visitor();

        method.accept(visitor);

        out.value(visitor.statements);
    }

    private static final class Visitor extends JavaRecursiveElementWalkingVisitor {

        private int statements = 0;

        @Override
        public void visitStatement(@NotNull PsiStatement statement) {

            // Blocks are skipped so that braces add nothing. For example, if (a) { x(); } counts
            // 2: the if and the call, but not the block.
            if(!(statement instanceof PsiEmptyStatement) && !(statement instanceof PsiBlockStatement)) {
                ++statements;
            }

            // Recursing here is what lets statements inside loops, branches and blocks be counted.
            super.visitStatement(statement);
        }
    }
}
