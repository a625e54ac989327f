/*
 * Reports how many type parameters a class declares, for classes accepted by a predicate supplied
 * at construction.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiTypeParameterList;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;

/**
 * Number of type parameters.
 */
public final class NumTypeParametersTypeCalculator implements ClassMeasure {

  /**
   * Caller-chosen filter; classes it rejects get no value recorded at all, not zero.
   */
  private final Predicate<PsiClass> measured;

  public NumTypeParametersTypeCalculator(Predicate<PsiClass> measured) {
    this.measured = measured;
  }

  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!measured.test(aClass)) {
      return;
    }
    PsiTypeParameterList typeParams = aClass.getTypeParameterList();
    // A missing type parameter list counts as 0, so class Box<K, V> yields 2 and a non-generic
    // class yields 0.
    out.value(typeParams != null ? typeParams.getTypeParameters().length : 0.0d);
  }
}
