/*
 * Sums the cognitive complexity of method bodies into the rows of each method.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.MethodTraits;

public final class TotalCognitiveComplexityCalculator extends RowCountAccumulator {

  public TotalCognitiveComplexityCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new JavaRecursiveElementVisitor() {
      @Override
      public void visitMethod(@NotNull PsiMethod method) {
        // Abstract methods have no body, so they neither open rows nor add to the total.
        if (MethodTraits.isAbstract(method)) {
          return;
        }
        counts.addRows(method);
        // Only the body is measured. Two methods scoring 3 and 5 in one package add 8 to that
        // package's row.
        counts.add(method, CognitiveComplexity.calculate(method.getBody()));
      }
    };
  }
}
