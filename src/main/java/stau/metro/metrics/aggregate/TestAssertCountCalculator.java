/*
 * Counts JUnit assert calls, adding one per call to the rows of the call's location. Every Java
 * file opens its rows before its contents are walked.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethodCallExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.JavaWalkingVisitor;

public final class TestAssertCountCalculator extends RowCountAccumulator {

  public TestAssertCountCalculator(Metric metric) {
    super(metric);
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new JavaWalkingVisitor() {
      @Override
      public void visitJavaFile(@NotNull PsiJavaFile file) {
        // Rows are added before descending into the file, so assert calls inside it find their
        // rows already created.
        counts.addRows(file);
        super.visitJavaFile(file);
      }

      @Override
      public void visitMethodCallExpression(@NotNull PsiMethodCallExpression expression) {
        super.visitMethodCallExpression(expression);
        if (JUnitElements.isAssertCall(expression)) {
          // Each matching call adds 1, so a file with three assert calls adds 3 to each of its
          // rows.
          counts.add(expression, 1);
        }
      }
    };
  }
}
