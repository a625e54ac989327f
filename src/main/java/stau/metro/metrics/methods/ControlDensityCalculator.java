/*
 * Computes control density, the share of a method's statements that are control statements. The
 * inherited counter tallies control constructs while this visitor counts all statements, and
 * out.ratio divides the first count by the second.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiEmptyStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class ControlDensityCalculator implements MethodMeasure {

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    if (MethodTraits.isAbstract(method)) {
      return;
    }
    Visitor visitor = new Visitor();
    method.accept(visitor);

    // A method with no counted statements gets 0.0 rather than a division by zero.
    if (visitor.statements == 0) {
      out.value(0.0);
    } else {
      out.ratio(visitor.controlStatements, visitor.statements);
    }
  }

  private static class Visitor extends ControlStatementCounter {

    private int statements = 0;

    @Override
    public void visitStatement(@NotNull PsiStatement statement) {
      super.visitStatement(statement);

      // Blocks and empty statements are left out, so braces and stray semicolons do not dilute the
      // ratio.
      if (!(statement instanceof PsiEmptyStatement) && !(statement instanceof PsiBlockStatement)) {
        statements++;
      }
    }

    @Override
    public void visitSwitchExpression(@NotNull PsiSwitchExpression expression) {
      // A switch expression is not a statement, so it is counted here to match the control count
      // the superclass adds for it.
      super.visitSwitchExpression(expression);
      statements++;
    }
  }
}
