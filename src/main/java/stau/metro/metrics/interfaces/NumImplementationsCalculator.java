/*
 * Counts the non-interface classes among an interface's inheritors and reports that number. The
 * inheritors come from the run's shared InheritorMap. Interfaces that fail
 * ClassTraits.isMeasuredInterface get no value.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ClassTraits;

class NumImplementationsCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredInterface(aClass)) {
            return;
        }
        int numImplementations = 0;
        for (PsiClass inheritor : context.get(InheritorMap.INPUT).getInheritors(aClass)) {
            // Subinterfaces are left out here. NumSubinterfacesCalculator counts exactly those
            // from the same inheritor list, so the two counts together cover it.
            if (!inheritor.isInterface()) {
                numImplementations++;
            }
        }
        out.value(numImplementations);
    }
}
