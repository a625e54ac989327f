/*
 * Records, for a measured class, the sum of its member methods and its attribute fields as one
 * size value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class ClassSizeOperationsAttributesCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }
        // Both lists are counted separately and then added, so four methods and three fields give
        // 7.
        out.value(ClassMembers.memberMethods(aClass).size()
                + ClassMembers.attributeFields(aClass).size());
    }
}
