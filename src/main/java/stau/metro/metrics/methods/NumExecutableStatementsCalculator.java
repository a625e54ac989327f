/*
 * Counts the executable statements in a method body and records the total, skipping abstract
 * methods. A recursive visitor looks at every statement but counts only expression,
 * expression-list, declaration, assert, return and throw statements. Blocks, ifs, loops and other
 * compound statements are not counted themselves, but the statements inside them are.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiAssertStatement;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiExpressionListStatement;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiThrowStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumExecutableStatementsCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        out.value(count(method));
    }

    /**
     * This helper walks any method, abstract or not, and returns the count directly instead of
     * writing it to a measurement.
     */
    static int count(@NotNull PsiMethod method) {
        Visitor visitor = new Visitor();
        method.accept(visitor);
        return visitor.executable;
    }

    private static final class Visitor extends JavaRecursiveElementWalkingVisitor {
        private int executable = 0;

        @Override
        public void visitStatement(@NotNull PsiStatement statement) {
            if (statement instanceof PsiExpressionStatement
                    || statement instanceof PsiExpressionListStatement
                    || statement instanceof PsiDeclarationStatement
                    || statement instanceof PsiAssertStatement
                    || statement instanceof PsiReturnStatement
                    || statement instanceof PsiThrowStatement) {
                executable += 1;
            }
            // This super call runs for every statement, counted or not, so statements nested
            // inside an if or loop body are still reached.
            super.visitStatement(statement);
        }
    }
}
