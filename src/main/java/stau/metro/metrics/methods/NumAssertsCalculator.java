/*
 * Counts the assert statements in a non-abstract method by running a recursive PSI visitor over
 * it. Abstract methods yield no value.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiAssertStatement;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumAssertsCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method))
            return;

        // A new visitor is created for each call, so the count always starts at zero for each
        // measured method.
        Visitor visitor = new Visitor();
        method.accept(visitor);
        out.value(visitor.count);
    }

    private static final class Visitor extends JavaRecursiveElementWalkingVisitor {
        private int count = 0;

        @Override
        public void visitAssertStatement(@NotNull PsiAssertStatement statement) {
            count++;
            // Calling super lets the walk continue into the assert's children, so asserts inside
            // lambdas or classes anywhere within the method are counted as well.
            super.visitAssertStatement(statement);
        }
    }
}
