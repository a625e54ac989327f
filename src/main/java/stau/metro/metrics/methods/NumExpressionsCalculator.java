/*
 * Counts the value-producing expressions in a method body and records the total, skipping abstract
 * methods. The visitor skips annotations and does not count references that name a called method,
 * a class or a package. It also stops descending into any expression evaluated at compile time, so
 * 1 + 2 counts as one expression, not three.
 */
package stau.metro.metrics.methods;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiReferenceExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ConstantExpressions;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.MethodTraits;

class NumExpressionsCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        Visitor visitor = new Visitor();
        method.accept(visitor);
        out.value(visitor.expressions);
    }

    private static final class Visitor extends JavaWalkingVisitor {
        private int expressions = 0;

        @Override
        public void visitAnnotation(@NotNull PsiAnnotation annotation) {
            // do not scan annotations
        }

        @Override
        public void visitExpression(@NotNull PsiExpression expression) {
            // This throws if the running operation has been cancelled, so a long walk stops
            // promptly.
            ProgressManager.checkCanceled();
            // Non-value references are not counted, but they are still walked, so qualifiers
            // beneath them are still reached.
            if (isNotValue(expression)) {
                super.visitExpression(expression);
                return;
            }
            this.expressions += 1;
            // The expression has already been counted at this point. Only expressions that are not
            // compile-time constants are descended into for more counting.
            if (!ConstantExpressions.isEvaluatedAtCompileTime(expression)) {
                super.visitExpression(expression);
            }
        }

        private static boolean isNotValue(@NotNull PsiExpression expression) {
            if (expression instanceof PsiReferenceExpression) {
                PsiReferenceExpression ref = (PsiReferenceExpression)expression;
                PsiElement parent = ref.getParent();
                if (parent instanceof PsiMethodCallExpression) {
                    PsiMethodCallExpression call = (PsiMethodCallExpression)parent;
                    // Only the callee reference is excluded, as in list.add within list.add(x).
                    // The call's arguments are separate children and still count.
                    if (call.getMethodExpression() == ref) {
                        return true;
                    }
                }
                // References that resolve to a class or package are not values, such as the
                // qualifier Math in Math.max. Unresolved references are counted.
                PsiElement resolved = ref.resolve();
                return resolved instanceof PsiClass || resolved instanceof PsiPackage;
            }
            return false;
        }
    }
}
