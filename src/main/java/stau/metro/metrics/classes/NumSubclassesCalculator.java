/*
 * Reports, for each measured class that is not an enum, the number of inheritors held by the
 * InheritorMap input from the run context. Final classes skip the map and report zero.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Measures number of subclasses per class.
 */
class NumSubclassesCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (ClassTraits.isMeasuredClass(aClass) && !aClass.isEnum()) {
      // No direct-parent filter is applied here, unlike the children count, so every class in the
      // returned inheritor set adds one.
      int numSubclasses = aClass.hasModifierProperty(PsiModifier.FINAL)
          ? 0
          : context.get(InheritorMap.INPUT).getInheritors(aClass).size();
      out.value(numSubclasses);
    }
  }
}
