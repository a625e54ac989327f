/*
 * Counts the attribute fields of a measured class and records that count as its size in
 * attributes.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class ClassSizeAttributesCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        // Unmeasured classes return before any value is written, so they get no result instead of
        // zero.
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        out.value(ClassMembers.attributeFields(aClass).size());
    }
}
