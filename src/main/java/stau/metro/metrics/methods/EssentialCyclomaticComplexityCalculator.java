/*
 * Decides for the inherited complexity calculation whether a decision point is structurally
 * reducible. An element is reducible only when nothing inside it leaves structured flow through a
 * return, throw, continue, or a break that ControlFlow.isSwitchBreak does not accept. For a switch
 * label, the test covers the statements that follow it, up to the next label. jumps walks the
 * element's subtree and stops at the first such statement.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiBreakStatement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiContinueStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiThrowStatement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.ControlFlow;

/** Essential complexity: decision points that remain after removing structurally reducible ones. */
class EssentialCyclomaticComplexityCalculator extends AbstractComplexityCalculator {

  @Override
  public boolean isReducible(PsiElement element) {
    // A label's case body is the run of sibling statements after it, ending at the next label or
    // the end of the switch body. One jump anywhere in that run makes the label irreducible.
    if (element instanceof PsiSwitchLabelStatement label) {
      for (PsiStatement next =
              PsiTreeUtil.getNextSiblingOfType(label, PsiStatement.class);
          next != null && !(next instanceof PsiSwitchLabelStatement);
          next = PsiTreeUtil.getNextSiblingOfType(next, PsiStatement.class)) {
        if (jumps(next)) {
          return false;
        }
      }
      return true;
    }
    return !jumps(element);
  }

  private static boolean jumps(@NotNull PsiElement element) {
    // The flag is a one-element array because the anonymous visitor can only capture effectively
    // final locals.
    final boolean[] found = {false};
    element.accept(new JavaRecursiveElementWalkingVisitor() {
      @Override
      public void visitReturnStatement(@NotNull PsiReturnStatement statement) {
        // stopWalking ends the whole traversal, so the first jump found settles the answer and the
        // rest of the subtree is never visited.
        found[0] = true; stopWalking();
      }
      @Override
      public void visitThrowStatement(@NotNull PsiThrowStatement statement) {
        found[0] = true; stopWalking();
      }
      @Override
      public void visitContinueStatement(@NotNull PsiContinueStatement statement) {
        found[0] = true; stopWalking();
      }
      @Override
      public void visitBreakStatement(@NotNull PsiBreakStatement statement) {
        // A break that ControlFlow.isSwitchBreak accepts is not counted as a jump. Every other
        // break is.
        if (!ControlFlow.isSwitchBreak(statement)) {
          found[0] = true; stopWalking();
        }
      }
      // These empty overrides do not call super, so the walker never descends into lambdas or
      // nested classes. A return inside them therefore does not mark the enclosing element.
      @Override
      public void visitLambdaExpression(@NotNull PsiLambdaExpression expression) {
        // skip lambdas
      }
      @Override
      public void visitClass(@NotNull PsiClass aClass) {
        // skip nested classes
      }
    });
    return found[0];
  }
}
