/*
 * Counts the method calls and object constructions in a method body and records the total,
 * skipping abstract methods. Each call expression counts once, and each new expression counts
 * unless it creates an array.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.MethodTraits;

class NumMethodCallsCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        Visitor visitor = new Visitor();
        method.accept(visitor);
        out.value(visitor.calls);
    }

    private static class Visitor extends JavaWalkingVisitor {
        private int calls = 0;

        @Override
        public void visitMethodCallExpression(@NotNull PsiMethodCallExpression expression) {
            // Children are visited first, so calls in arguments and qualifiers count too: a.b(c())
            // gives 2.
            super.visitMethodCallExpression(expression);
            calls += 1;
        }

        @Override
        public void visitNewExpression(@NotNull PsiNewExpression exp) {
            super.visitNewExpression(exp);
            // An array creation such as new int[3] is skipped, while new ArrayList<>() counts 1.
            if (!exp.isArrayCreation()) {
                calls += 1;
            }
        }
    }
}
