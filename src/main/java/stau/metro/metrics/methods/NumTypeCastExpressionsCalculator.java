/*
 * Counts the type casts and instanceof tests in a method body together, as one total. Lambdas and
 * nested classes are walked as well.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiInstanceOfExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiTypeCastExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumTypeCastExpressionsCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        if(MethodTraits.isAbstract(method)) {
            return; // Leave unspecified.
        }

        Visitor visitor = new Visitor();

        method.accept(visitor);

        out.value(visitor.count);
    }

    private static final class Visitor extends JavaRecursiveElementWalkingVisitor {

        private int count = 0;

        @Override
        public void visitTypeCastExpression(@NotNull PsiTypeCastExpression expression) {

            ++count;

            // Recursing lets nested casts count separately, so (A) (B) x yields 2.
            super.visitTypeCastExpression(expression);
        }

        @Override
        public void visitInstanceOfExpression(@NotNull PsiInstanceOfExpression expression) {

            // instanceof adds to the same counter as casts. if (o instanceof String) s = (String)
            // o; therefore counts 2.
            ++count;

            super.visitInstanceOfExpression(expression);
        }
    }
}
