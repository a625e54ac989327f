/*
 * Counts a method's exit points: explicit return statements in its own body, plus one implicit
 * exit when a constructor or void method can run off the end of its body. Lambdas and nested
 * classes are skipped, because their returns leave a different body.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiTypes;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ControlFlow;
import stau.metro.metrics.psi.MethodTraits;

class NumReturnPointsCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        if(MethodTraits.isAbstract(method)) {
            return; // Leave unspecified.
        }

        PsiCodeBlock body = method.getBody();

        int points = 0;

        if(body != null) {
            Visitor visitor = new Visitor();

            body.accept(visitor);

            // Valueless return statements which are unreachable are not expected to occur in source code.
            points = visitor.returns;
        }

        // For void void f() { if (x) return; g(); } the visitor finds 1 return, and the last
        // statement completes normally, giving 2. A body that is just { throw e; } gives 0.
        if((method.isConstructor() || PsiTypes.voidType().equals(method.getReturnType()))
           && mayFallThrough(body)) {

            ++points;
        }

        out.value(points);
    }

    /**
     * Returns true for a missing body. Otherwise it looks only at the top-level statements and
     * returns false as soon as ControlFlow reports that one cannot complete normally.
     */
    private static boolean mayFallThrough(PsiCodeBlock body) {

        if(body == null) {
            return true;
        }

        for(PsiStatement statement : body.getStatements()) {
            if(!ControlFlow.mayCompleteNormally(statement)) {
                return false;
            }
        }

        return true;
    }

    private static final class Visitor extends JavaRecursiveElementWalkingVisitor {

        private int returns = 0;

        @Override
        public void visitReturnStatement(@NotNull PsiReturnStatement statement) {

            ++returns;

            // Continues into the returned expression, though lambdas and classes found there are
            // still skipped by the overrides below.
            super.visitReturnStatement(statement);
        }

        @Override
        public void visitLambdaExpression(@NotNull PsiLambdaExpression expression) {
            // Do not visit the lambda's body.
        }

        @Override
        public void visitClass(@NotNull PsiClass aClass) {
            // Do not visit the class's body.
        }
    }
}
