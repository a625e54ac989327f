/*
 * Reports the share of an interface's own fields that carry a doc comment, as documented over
 * total. Classes that ClassTraits.isMeasuredInterface rejects get no value.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

class PercentFieldsJavadocedInterfaceCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredInterface(aClass)) {
            return;
        }
        PsiField[] fields = aClass.getFields();
        int documented = 0;
        for (PsiField field : fields) {
            if (field.getDocComment() != null) {
                documented++;
            }
        }
        // getFields gives only this interface's own constants. With 3 fields of which 2 are
        // documented, this passes 2 and 3. For an interface without fields the denominator is 0,
        // and Measurement.ratio decides what happens then.
        out.ratio(documented, fields.length);
    }
}
