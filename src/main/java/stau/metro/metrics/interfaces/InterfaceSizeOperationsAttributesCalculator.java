/*
 * Reports an interface's member-method count plus its declared field count. Classes the interface
 * predicate rejects get no value.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Sum of the number of operations (method declarations) and static attribute declarations
 * in an interface.
 */
class InterfaceSizeOperationsAttributesCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context,
      @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredInterface(aClass)) return;

    // With 4 member methods and 2 fields, the value is 6.
    out.value(ClassMembers.memberMethods(aClass).size() + aClass.getFields().length);
  }
}
