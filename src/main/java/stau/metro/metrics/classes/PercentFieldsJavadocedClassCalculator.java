/*
 * Reports, for a measured class, the share of its physical fields that carry a doc comment,
 * handing numerator and denominator to Measurement.ratio.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Ratio of physical fields that have a javadoc comment.
 */
class PercentFieldsJavadocedClassCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }

    int fieldsCount = 0;
    int fieldsCountJavadoced = 0;
    for (PsiField field : aClass.getFields()) {
      // Non-physical fields are excluded from both counts. Example: 4 physical fields with 3
      // documented gives ratio(3, 4), and a class with none reaches ratio with 0 as denominator.
      if (field.isPhysical()) {
        fieldsCount++;
        if (field.getDocComment() != null) {
          fieldsCountJavadoced++;
        }
      }
    }
    out.ratio(fieldsCountJavadoced, fieldsCount);
  }
}
