/*
 * Counts the concrete implementations of an abstract method. It uses the inheritor map from the
 * run context to find overriding methods and skips those that are themselves abstract.
 * Non-abstract methods record nothing.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.MethodTraits;

class NumImplementationsMethodCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (!MethodTraits.isAbstract(method)) {
            return;
        }
        PsiClass cls = method.getContainingClass();
        // A method with no containing class, or one in an anonymous or local class, records no
        // value instead of a count.
        if (cls == null || ClassTraits.isAnonymousOrLocal(cls)) {
            return;
        }
        int implementations = 0;
        for (PsiMethod impl : context.get(InheritorMap.INPUT).getOverridingMethods(method)) {
            if (!MethodTraits.isAbstract(impl)) {
                implementations += 1;
            }
        }
        out.value(implementations);
    }
}
