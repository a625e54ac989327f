/*
 * Reports how many member methods ClassMembers finds for a measured interface, and records nothing
 * for other classes.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/** Counts the number of operations (method declarations) in an interface. */
class InterfaceSizeOperationsCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context,
      @NotNull Measurement out) {
    // The early return leaves the measurement without a value rather than reporting zero for a
    // class that is not a measured interface.
    if (!ClassTraits.isMeasuredInterface(aClass)) return;

    out.value(ClassMembers.memberMethods(aClass).size());
  }
}
