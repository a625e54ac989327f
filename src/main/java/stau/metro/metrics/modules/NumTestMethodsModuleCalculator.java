/*
 * Counts test methods per module. Every file is accepted and registered for row counting, and each
 * visited method with a positive test count adds that count against the method, while methods that
 * are not tests add nothing. A count above one is added as given, so one method may contribute
 * several tests.
 */
package stau.metro.metrics.modules;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.JavaWalkingVisitor;

final class NumTestMethodsModuleCalculator extends RowCountAccumulator {

  NumTestMethodsModuleCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected boolean acceptsFile(@NotNull PsiFile file) {
    counts.addRows(file);
    return true;
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new JavaWalkingVisitor() {
      @Override
      public void visitMethod(@NotNull PsiMethod method) {
        super.visitMethod(method);
        int tests = JUnitElements.testCount(method);
        if (tests > 0) NumTestMethodsModuleCalculator.this.counts.add(method, tests);
      }
    };
  }
}
