/*
 * Sums cyclomatic complexity over all non-abstract methods, into the rows of each method.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.MethodTraits;

public final class TotalCyclomaticComplexityCalculator extends RowCountAccumulator {

  public TotalCyclomaticComplexityCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new JavaWalkingVisitor() {
      @Override
      public void visitMethod(@NotNull PsiMethod method) {
        // Abstract methods are skipped entirely and open no rows.
        if (MethodTraits.isAbstract(method)) {
          return;
        }
        counts.addRows(method);
        // Unlike the cognitive total, the whole method is passed, not only its body. Methods
        // scoring 2 and 4 in one module add 6 to that module's row.
        counts.add(method, CyclomaticComplexity.calculate(method));
      }
    };
  }
}
