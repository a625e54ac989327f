/*
 * Totals the test methods of a measured class by summing JUnitElements.testCount over every method
 * the visitor reaches, then recursing into inner classes that JUnitElements reports as nested.
 * Each level uses a fresh visitor whose counter is read once after its walk.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.OwnCodeVisitor;

/**
 * Counts test methods per class, including nested test classes.
 */
class NumTestMethodsClassCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }
    out.value(count(aClass));
  }

  /**
   * Example: 4 tests at the top level plus 2 in a nested inner class gives 6; non-nested inner
   * classes add nothing.
   */
  private static int count(PsiClass aClass) {
    Visitor visitor = new Visitor();
    aClass.accept(visitor);
    int result = visitor.testMethodCount;
    for (PsiClass inner : aClass.getInnerClasses()) {
      if (JUnitElements.isNested(inner)) {
        result += count(inner);
      }
    }
    return result;
  }

  private static class Visitor extends OwnCodeVisitor {
    private int testMethodCount = 0;

    @Override
    public void visitMethod(@NotNull PsiMethod method) {
      // The amount added is whatever testCount returns, not a yes/no check, so one method may add
      // zero or more than one.
      testMethodCount += JUnitElements.testCount(method);
    }
  }
}
