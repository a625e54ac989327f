/*
 * Counts assert calls in a measured class by walking its own code with an OwnCodeVisitor subclass,
 * then recursing into inner classes that JUnitElements marks as nested and adding their counts.
 * Each class level gets a fresh visitor, so counters never carry over between classes.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethodCallExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.OwnCodeVisitor;

/**
 * Measures number of test asserts per class, including nested test classes.
 */
class NumTestAssertsClassCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }
    out.value(count(aClass));
  }

  /**
   * Recursion descends only through nested inner classes, so a nested class inside a non-nested
   * inner one is never reached. Example: 3 asserts in the class plus 2 in one nested inner class
   * gives 5.
   */
  private static int count(PsiClass aClass) {
    Visitor visitor = new Visitor();
    aClass.accept(visitor);
    int result = visitor.assertCount;
    for (PsiClass inner : aClass.getInnerClasses()) {
      if (JUnitElements.isNested(inner)) {
        result += count(inner);
      }
    }
    return result;
  }

  private static class Visitor extends OwnCodeVisitor {
    private int assertCount = 0;

    @Override
    public void visitMethodCallExpression(@NotNull PsiMethodCallExpression expression) {
      super.visitMethodCallExpression(expression);
      // Only calls that JUnitElements accepts as asserts raise the counter; every other call
      // leaves it unchanged.
      if (JUnitElements.isAssertCall(expression)) {
        assertCount++;
      }
    }
  }
}
