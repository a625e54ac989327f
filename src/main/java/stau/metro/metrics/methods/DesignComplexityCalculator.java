/*
 * Computes cyclomatic complexity that passes over decision points whose governed code makes no
 * call. isReducible treats an if, loop, ternary, catch, operand chain or switch case as reducible
 * when none of its controlled parts contains a method call, a non-array new, or a method reference
 * other than an array constructor. The calls helper searches a subtree with PsiTreeWalk and stops
 * descending once one is found.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLoopStatement;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiMethodReferenceExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchLabeledRuleStatement;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.PsiTreeWalk;

class DesignComplexityCalculator extends AbstractComplexityCalculator {

  @Override
  public boolean isReducible(PsiElement element) {
    return switch (element) {
      case PsiIfStatement statementElement ->
        !calls(statementElement.getThenBranch()) && !calls(statementElement.getElseBranch());
      case PsiLoopStatement loopElement -> !calls(loopElement.getBody());
      case PsiConditionalExpression conditional ->
        !calls(conditional.getThenExpression()) && !calls(conditional.getElseExpression());
      case PsiCatchSection catchElement -> !calls(catchElement.getCatchBlock());
      // Operands from index 1 on are the conditionally evaluated ones in a && or || chain. The
      // first operand is never checked, so a() && b is reducible but a && b() is not.
      case PsiPolyadicExpression expression -> {
        PsiExpression[] operands = expression.getOperands();
        for (int i = 1; i < operands.length; i++) {
          if (calls(operands[i])) {
            yield false;
          }
        }
        yield true;
      }
      // Passing true skips the conditions, initializers and updates of if and loop statements
      // nested in the rule body.
      case PsiSwitchLabeledRuleStatement statement -> !calls(statement.getBody(), true);
      case PsiSwitchLabelStatement switchLabel -> {
        PsiStatement next =
          PsiTreeUtil.getNextSiblingOfType(switchLabel, PsiStatement.class);
        // A colon-style case governs the statements after its label up to the next label, so each
        // one is searched in turn. Reaching the end of the switch body ends the loop at null.
        while (next != null && !(next instanceof PsiSwitchLabelStatement)) {
          if (calls(next, true)) {
            yield false;
          }
          next = PsiTreeUtil.getNextSiblingOfType(next, PsiStatement.class);
        }
        yield true;
      }
      default -> true;
    };
  }

  /**
   * Searches the whole subtree, including the conditions of nested statements.
   */
  private static boolean calls(PsiElement element) {
    return calls(element, false);
  }

  private static boolean calls(PsiElement element, boolean ignoreConditions) {
    // A missing branch or body, such as an if with no else, holds no call.
    if (element == null) {
      return false;
    }
    // A one-element array lets the anonymous walker set a result that the enclosing method can
    // read.
    boolean[] found = new boolean[]{false};
    PsiTreeWalk.walk(element, new PsiTreeWalk.Walker() {

      @Override
      public boolean enter(@NotNull PsiElement part) {
        // Returning false stops descent into a part. Once a call is found nothing more is entered.
        // With ignoreConditions, a nested if or loop's non-body children are skipped, but the root
        // element itself is always entered.
        if (found[0] || ignoreConditions && part != element && isOutsideBranches(part)) {
          return false;
        }
        switch (part) {
          case PsiMethodCallExpression methodCall -> found[0] = true;
          // new int[3] is not a call, so array creation does not count.
          case PsiNewExpression newExpression -> found[0] = !newExpression.isArrayCreation();
          // int[]::new creates an array and does not count, while String::valueOf or Foo::new
          // does.
          case PsiMethodReferenceExpression methodReference -> found[0] = !isArrayConstructor(methodReference);
          default -> {
            // continue
          }
        }
        return !found[0];
      }
    });
    return found[0];
  }

  private static boolean isOutsideBranches(PsiElement part) {
    // A part whose parent is not one of these statements, or that has no parent, gives false and
    // is entered.
    return switch (part.getParent()) {
      case PsiIfStatement statement ->
        part != statement.getThenBranch() && part != statement.getElseBranch();
      case PsiWhileStatement statement -> part != statement.getBody();
      case PsiDoWhileStatement statement -> part != statement.getBody();
      case PsiForStatement statement -> part != statement.getBody();
      case PsiForeachStatement statement -> part != statement.getBody();
      case null, default -> false;
    };
  }

  /**
   * True only for a constructor reference whose qualifier is an array type element, as in
   * String[]::new.
   */
  private static boolean isArrayConstructor(PsiMethodReferenceExpression methodReference) {
    return methodReference.isConstructor() &&
           methodReference.getQualifier() instanceof PsiTypeElement typeElement &&
           typeElement.getType() instanceof PsiArrayType;
  }
}
