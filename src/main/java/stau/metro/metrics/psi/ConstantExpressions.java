/*
 * Decides whether a PSI expression would be folded at compile time by walking it recursively.
 * Literals are accepted. Operators, parentheses, casts and conditionals are accepted when all
 * their operands are. References are followed into the initializer of a final primitive or String
 * variable. A set of variables currently being expanded is threaded through the recursion so that
 * reference cycles end in false instead of looping.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParenthesizedExpression;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiThisExpression;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.PsiVariable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Approximates Java constant expressions over PSI. */
public final class ConstantExpressions {
  private ConstantExpressions() {
  }

  public static boolean isEvaluatedAtCompileTime(PsiExpression expression) {
    // A fresh set per public call keeps cycle tracking from leaking between unrelated queries.
    return isEvaluatedAtCompileTime(expression, new HashSet<>());
  }

  private static boolean isEvaluatedAtCompileTime(PsiExpression expression, Set<PsiVariable> visited) {
    return switch (expression) {
      // An absent operand, such as in incomplete code, makes the whole expression non-constant.
      case null -> false;
      case PsiLiteralExpression ignored -> true;
      case PsiPolyadicExpression polyadic ->
        Arrays.stream(polyadic.getOperands()).allMatch(operand ->
            isEvaluatedAtCompileTime(operand, visited));
      case PsiPrefixExpression prefix -> isEvaluatedAtCompileTime(prefix.getOperand(), visited);
      case PsiReferenceExpression reference -> {
        // A reference qualified by this, such as this.x, is always rejected, even when x is a
        // final constant.
        if (reference.getQualifier() instanceof PsiThisExpression) {
          yield false;
        }
        var element = reference.resolve();
        // Unresolved references, non-variables such as methods, and non-final variables all yield
        // false.
        if (!(element instanceof PsiVariable variable) || !variable.hasModifierProperty(PsiModifier.FINAL)) {
          yield false;
        }
        var type = variable.getType();
        // The type must be primitive or exactly String, so final Integer x = 1 is rejected
        // although its initializer is a literal.
        yield (type instanceof PsiPrimitiveType || type.equalsToText("java.lang.String"))
            && initializerIsEvaluatedAtCompileTime(variable, visited);
      }
      case PsiParenthesizedExpression parenthesized ->
        isEvaluatedAtCompileTime(parenthesized.getExpression(), visited);
      case PsiConditionalExpression conditional ->
        isEvaluatedAtCompileTime(conditional.getCondition(), visited)
        && isEvaluatedAtCompileTime(conditional.getThenExpression(), visited)
        && isEvaluatedAtCompileTime(conditional.getElseExpression(), visited);
      case PsiTypeCastExpression cast -> isEvaluatedAtCompileTime(cast.getOperand(), visited);
      default -> false;
    };
  }

  private static boolean initializerIsEvaluatedAtCompileTime(
      PsiVariable variable,
      Set<PsiVariable> visited
  ) {
    // If the variable is already being expanded, the chain is cyclic: with final int a = b and
    // final int b = a, resolving a reaches b and then a again, which returns false here.
    if (!visited.add(variable)) {
      return false;
    }
    try {
      return isEvaluatedAtCompileTime(variable.getInitializer(), visited);
    } finally {
      // Removing in finally makes the set hold only the current path, so A + A with A a constant
      // is accepted on the second operand too.
      visited.remove(variable);
    }
  }
}
