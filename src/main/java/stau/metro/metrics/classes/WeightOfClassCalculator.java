/*
 * Computes, for each measured class, the share of its public surface that is functional. Public
 * fields other than enum constants, together with public non-constructor methods, form the
 * denominator. The numerator is those methods that Accessors.isAccessor rejects.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.util.JavaPsiRecordUtil;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.Accessors;
import stau.metro.metrics.psi.ClassTraits;

// calculates class weight of class expressed as a ratio of functional public methods to the overall number of public methods, accessors and fields.
class WeightOfClassCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }
        int members = 0;
        int functional = 0;
        for (PsiField field : aClass.getFields()) {
            // In PSI an enum constant is a public field, so it has to be excluded explicitly.
            if (field.hasModifierProperty(PsiModifier.PUBLIC) && !(field instanceof PsiEnumConstant)) {
                members++;
            }
        }
        for (PsiMethod method : aClass.getMethods()) {
            if (!method.isConstructor() && method.hasModifierProperty(PsiModifier.PUBLIC)
                    && (method.isPhysical() || JavaPsiRecordUtil.getRecordComponentForAccessor(method) != null)) {
                members++;
                if (!Accessors.isAccessor(method)) {
                    functional++;
                }
            }
        }
        // Example: one public field, two public accessors and one other public method give
        // ratio(1, 4).
        out.ratio(functional, members);
    }
}
