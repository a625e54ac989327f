/*
 * Counts the break and continue statements in a method body with a visitor and records the total
 * through the measurement. Breaks that end a switch case are left out, and abstract methods get no
 * value at all.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiBreakStatement;
import com.intellij.psi.PsiContinueStatement;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ControlFlow;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.MethodTraits;

class NumBranchStatementsCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        // This returns before out.value is called, so an abstract method records no value rather
        // than zero.
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        Visitor visitor = new Visitor();
        method.accept(visitor);
        out.value(visitor.branchStatements);
    }

    private static class Visitor extends JavaWalkingVisitor {
        private int branchStatements = 0;

        @Override
        public void visitContinueStatement(@NotNull PsiContinueStatement statement) {
            super.visitContinueStatement(statement);
            branchStatements += 1;
        }

        @Override
        public void visitBreakStatement(@NotNull PsiBreakStatement statement) {
            super.visitBreakStatement(statement);
            // A break that belongs to a switch is skipped. Every other break counts once, like
            // each continue.
            if (!ControlFlow.isSwitchBreak(statement)) {
                branchStatements += 1;
            }
        }
    }
}
