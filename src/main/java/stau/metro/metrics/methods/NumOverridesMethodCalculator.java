/*
 * Records how many methods override a given method, as reported by the InheritorMap supplied
 * through the run context. No value is recorded when the method or its class cannot be overridden.
 * That covers constructors, static, final and private methods, methods of anonymous or final
 * classes, and methods with no containing class. Abstract methods are also left without a value.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.MethodTraits;

class NumOverridesMethodCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method,
                        @NotNull RunContext context,
                        @NotNull Measurement out) {

        if(MethodTraits.isAbstract(method)
           || method.isConstructor()
           || method.hasModifierProperty(PsiModifier.STATIC)
           || method.hasModifierProperty(PsiModifier.FINAL)
           || method.hasModifierProperty(PsiModifier.PRIVATE)) {
            return; // Leave unspecified.
        }

        PsiClass parent = method.getContainingClass();

        if(parent == null
           || parent instanceof PsiAnonymousClass
           || parent.hasModifierProperty(PsiModifier.FINAL)) {
            // Class can not be overridden.
            return;
        }

        InheritorMap inheritors = context.get(InheritorMap.INPUT);

        // The overriding methods come from the shared InheritorMap; a method with none yields 0.
        out.value(inheritors.getOverridingMethods(method).size());
    }
}
