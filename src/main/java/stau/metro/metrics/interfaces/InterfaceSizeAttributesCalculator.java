/*
 * Reports how many fields an interface declares, and records no value for any class the interface
 * predicate rejects.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/** Counts the number of static attribute declarations in an interface. */
class InterfaceSizeAttributesCalculator implements ClassMeasure {

  @Override
  public void measure(
      @NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredInterface(aClass)) return;

    // getFields covers only the interface's own fields, not inherited ones, so 3 declared
    // constants give 3.
    out.value(aClass.getFields().length);
  }
}
