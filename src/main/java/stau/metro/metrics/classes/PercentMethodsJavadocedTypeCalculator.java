/*
 * Reports, for classes accepted by the constructor's predicate, the share of methods from
 * ClassMembers.declaredMethods that have a doc comment, handing both counts to Measurement.ratio.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;

/**
 * Ratio of declared class methods that have javadoc.
 */
public final class PercentMethodsJavadocedTypeCalculator implements ClassMeasure {

  /**
   * Caller-chosen filter; rejected classes are skipped and get no value recorded.
   */
  private final Predicate<PsiClass> measured;

  public PercentMethodsJavadocedTypeCalculator(Predicate<PsiClass> measured) {
    this.measured = measured;
  }

  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!measured.test(aClass)) {
      return;
    }
    PsiMethod[] methods = ClassMembers.declaredMethods(aClass);
    int javadocCount = 0;
    for (PsiMethod method : methods) {
      if (method.getDocComment() != null) {
        javadocCount++;
      }
    }
    // The denominator is every declared method, with or without a body. Example: 5 methods with 2
    // documented gives ratio(2, 5), and a class with no methods reaches ratio with 0 as
    // denominator.
    out.ratio(javadocCount, methods.length);
  }
}
