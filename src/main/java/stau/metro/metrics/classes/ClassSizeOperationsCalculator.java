/*
 * Records the number of member methods of a measured class as its operation count.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class ClassSizeOperationsCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        // Returning early leaves no value at all for classes that ClassTraits does not measure.
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        out.value(ClassMembers.memberMethods(aClass).size());
    }
}
