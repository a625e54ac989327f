/*
 * Reports the foreign-data access count that ForeignData.ofClass returns as the class's value, but
 * only for classes that ClassTraits.isMeasuredClass accepts; no value is written for other
 * classes.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.ForeignData;

/**
 * Calculates {@linkplain ForeignData Access to Foreign Data} class metric.
 */
class AccessToForeignDataClassCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (ClassTraits.isMeasuredClass(aClass)) {
      out.value(ForeignData.ofClass(aClass));
    }
  }
}
