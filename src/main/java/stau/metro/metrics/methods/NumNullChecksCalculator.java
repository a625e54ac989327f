/*
 * Counts the comparisons in a method body that test a value against the null literal, and records
 * the total as the method's measurement. A fresh Visitor walks the whole method, including lambdas
 * and local or anonymous classes nested in it. Each == or != comparison adds to the Visitor's
 * count. The count is read back once the walk has finished.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumNullChecksCalculator implements MethodMeasure {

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
        public void visitPolyadicExpression(@NotNull PsiPolyadicExpression expression) {

            IElementType operation = expression.getOperationTokenType();

            // Only equality and inequality operators count, so an expression like a < b with null
            // operands is never inspected.
            if(operation == JavaTokenType.EQEQ || operation == JavaTokenType.NE) {
                PsiExpression[] operands = expression.getOperands();

                // Each adjacent operand pair is checked once. For x == null the operands are [x,
                // null], index 1 sees a null literal, and count becomes 1. null == null also adds
                // just 1, because the pair is counted once, not once per null.
                for(int index = 1;index < operands.length;++index) {
                    if(isNull(operands[index - 1]) || isNull(operands[index])) {
                        ++count;
                    }
                }
            }

            // Keeps the walk going into the operands, so nested comparisons such as (a == null) !=
            // (b == null) add all three checks.
            super.visitPolyadicExpression(expression);
        }

        /**
         * Only a bare null literal qualifies. A parenthesized (null) is not a literal expression,
         * so it returns false.
         */
        private static boolean isNull(PsiExpression operand) {

            if(operand instanceof PsiLiteralExpression) {
                PsiType type = ((PsiLiteralExpression)operand).getType();

                return PsiTypes.nullType().equals(type);
            }

            return false;
        }
    }
}
