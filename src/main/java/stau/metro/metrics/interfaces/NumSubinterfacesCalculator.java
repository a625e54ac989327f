/*
 * Counts the interfaces among an interface's inheritors and reports that number. The inheritors
 * come from the run's shared InheritorMap. Interfaces that fail ClassTraits.isMeasuredInterface
 * get no value.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ClassTraits;

class NumSubinterfacesCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredInterface(aClass)) {
            return;
        }
        int numSubinterfaces = 0;
        for (PsiClass inheritor : context.get(InheritorMap.INPUT).getInheritors(aClass)) {
            // This is the complement of the test in NumImplementationsCalculator, so every
            // inheritor lands in exactly one of the two counts.
            if (inheritor.isInterface()) {
                numSubinterfaces++;
            }
        }
        out.value(numSubinterfaces);
    }
}
