/*
 * Counts direct subclasses of each measured non-enum class, taking candidates from the
 * InheritorMap in the run context and keeping only those that extend or implement the class
 * directly.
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
 * Measures number of children per class.
 */
class NumberOfChildrenCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (ClassTraits.isMeasuredClass(aClass) && !aClass.isEnum()) {
      out.value(getNumberOfChildren(aClass, context));
    }
  }

  private static int getNumberOfChildren(PsiClass aClass, RunContext context) {
    // Final classes cannot be extended, so the inheritor map is not queried for them.
    if (aClass.hasModifierProperty(PsiModifier.FINAL)) {
      return 0;
    }
    int numberOfChildren = 0;
    for (PsiClass inheritor : context.get(InheritorMap.INPUT).getInheritors(aClass)) {
      // Passing false restricts the check to direct inheritors: if C extends B and B extends A, B
      // counts for A but C does not.
      if (inheritor.isInheritor(aClass, false)) {
        numberOfChildren++;
      }
    }
    return numberOfChildren;
  }
}
