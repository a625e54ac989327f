/*
 * Counts the loops in a method body and records the total, one for each for, enhanced for, while
 * and do-while statement. Abstract methods return early and record nothing. Each visit method
 * counts the loop first, then calls super to continue the walk into the loop's children.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhileStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumLoopsCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        Visitor visitor = new Visitor();
        method.accept(visitor);
        out.value(visitor.count);
    }

    private static final class Visitor extends JavaRecursiveElementWalkingVisitor {
        private int count = 0;

        @Override
        public void visitForStatement(@NotNull PsiForStatement statement) {
            count += 1;
            // Descending into the loop keeps nested loops counted, so a for inside a while gives
            // 2. Without a super call, every loop nested inside that kind of loop would be missed.
            super.visitForStatement(statement);
        }

        @Override
        public void visitForeachStatement(@NotNull PsiForeachStatement statement) {
            count += 1;
            super.visitForeachStatement(statement);
        }

        @Override
        public void visitWhileStatement(@NotNull PsiWhileStatement statement) {
            count += 1;
            super.visitWhileStatement(statement);
        }

        @Override
        public void visitDoWhileStatement(@NotNull PsiDoWhileStatement statement) {
            count += 1;
            super.visitDoWhileStatement(statement);
        }
    }
}
