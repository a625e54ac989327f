/*
 * Computes cyclomatic complexity by walking KotlinCode.of(element) with a single-use
 * DecisionVisitor and returning one plus the decisions it adds up. The three entry points differ
 * only in whether catch clauses and &&/|| chains count, and in an optional filter on the element
 * that makes each decision. The chain helpers find the top of a same-operator chain and list its
 * links, so each chain is counted once, at its top, by its length. Subtrees that the code skips
 * are pruned from the walk.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtIfExpression;
import org.jetbrains.kotlin.psi.KtLoopExpression;
import org.jetbrains.kotlin.psi.KtWhenEntry;
import org.jetbrains.kotlin.psi.KtWhenExpression;

/**
 * Cyclomatic complexity: one for the body plus one for every decision, with filters and with nested
 * units skipped.
 */
final class KotlinCyclomaticComplexity {

  private KotlinCyclomaticComplexity() {
  }

  /**
   * C — cyclomatic complexity.
   *
   * <p>One plus the number of decisions. Every {@code if}, loop, {@code catch}, non-{@code else}
   * {@code when} entry, {@code when} guard, Elvis operator and operand of a chain of short-circuit
   * operators adds one.
   */
  static int calculate(@Nullable PsiElement element) {
    return count(element, true, null);
  }

  /**
   * Like {@link #calculate(PsiElement)}, but without {@code catch} clauses and short-circuit
   * operator chains.
   */
  static int calculateBranches(@Nullable PsiElement element) {
    return count(element, false, null);
  }

  /**
   * C with decisions filtered: counts only the decisions accepted by {@code decisionFilter}.
   */
  static int calculate(@Nullable PsiElement element,
                       @Nullable Predicate<PsiElement> decisionFilter) {
    return count(element, true, decisionFilter);
  }

  /**
   * Whether {@code expression} is a boolean operator, {@code &&} or {@code ||}.
   */
  static boolean isLogical(@NotNull KtBinaryExpression expression) {
    IElementType operation = expression.getOperationToken();
    return operation == KtTokens.ANDAND || operation == KtTokens.OROR;
  }

  /**
   * Whether {@code expression} is an {@code ?:}.
   */
  static boolean isElvis(@NotNull KtBinaryExpression expression) {
    return expression.getOperationToken() == KtTokens.ELVIS;
  }

  /**
   * Whether {@code expression} is the top of a chain of the same operator.
   */
  static boolean isChainTop(@NotNull KtBinaryExpression expression) {
    // Chains grow only through left operands, matching the left-associative parse of a && b && c
    // as (a && b) && c. An expression that is the left child of the same operator is a link, not a
    // top.
    boolean chained = expression.getParent() instanceof KtBinaryExpression parent
        && parent.getLeft() == expression
        && parent.getOperationToken() == expression.getOperationToken();
    return !chained;
  }

  /**
   * The chain rooted at {@code top}, top first.
   */
  @NotNull
  static List<KtBinaryExpression> chainOf(@NotNull KtBinaryExpression top) {
    var chain = new ArrayList<KtBinaryExpression>();
    IElementType operation = top.getOperationToken();
    KtBinaryExpression link = top;
    // Following left links, a || b || c yields [(a || b) || c, a || b], size 2. In a && b || c the
    // || and the && each form a chain of 1.
    while (true) {
      chain.add(link);
      if (link.getLeft() instanceof KtBinaryExpression left
          && left.getOperationToken() == operation) {
        link = left;
      } else {
        return chain;
      }
    }
  }

  /**
   * Whether {@code entry} is the last entry of an exhaustive {@code when} with a subject and no
   * {@code else} entry.
   */
  private static boolean isImplicitElse(@NotNull KtWhenEntry entry) {
    if (!(entry.getParent() instanceof KtWhenExpression expression)) {
      return false;
    }
    // A when without a subject never has an implicit else, so every non-else entry of it counts.
    if (expression.getSubjectExpression() == null && expression.getSubjectVariable() == null) {
      return false;
    }
    List<KtWhenEntry> entries = expression.getEntries();
    // Only the last entry can stand in for a missing else.
    if (entries.getLast() != entry) {
      return false;
    }
    for (KtWhenEntry other : entries) {
      if (other.isElse()) {
        return false;
      }
    }
    // When KotlinTypes.isExhaustive accepts the expression, the last entry acts as the else and
    // adds no decision. For example, when (flag) { true -> a; false -> b } then adds 1 rather than
    // 2.
    return KotlinTypes.isExhaustive(expression);
  }

  /**
   * Cyclomatic complexity of {@code element}: one plus every decision inside it.
   *
   * <p>When {@code withChainsAndCatches} is false, catch clauses and operator chains are not
   * counted; the Elvis operator counts regardless.
   *
   * <p>When {@code decisionFilter} is non-null, a decision is counted only if the filter accepts
   * the element that makes it.
   */
  private static int count(@Nullable PsiElement element,
                           boolean withChainsAndCatches,
                           @Nullable Predicate<PsiElement> decisionFilter) {
    if (element == null) {
      // A null element still has its single base path, so the result is 1.
      return 1;
    }
    KotlinCode code = KotlinCode.of(element);
    var visitor = new DecisionVisitor(withChainsAndCatches, decisionFilter, code);
    code.accept(visitor);
    return 1 + visitor.decisions;
  }

  /// The counting walk: accumulates decisions as it goes.
  private static final class DecisionVisitor extends PsiRecursiveElementWalkingVisitor {
    private final boolean withChainsAndCatches;
    @Nullable private final Predicate<PsiElement> filter;
    private final KotlinCode code;
    /**
     * decide adds to this field during the walk, and count reads it once the walk is over.
     */
    private int decisions = 0;

    DecisionVisitor(boolean withChainsAndCatches, @Nullable Predicate<PsiElement> filter, KotlinCode code) {
      this.withChainsAndCatches = withChainsAndCatches;
      this.filter = filter;
      this.code = code;
    }

    private void decide(PsiElement decision, int count) {
      // The filter sees the element making the decision, and a zero count never consults it.
      if (count > 0 && (filter == null || filter.test(decision))) {
        decisions += count;
      }
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // A skipped element returns before super.visitElement, so nothing beneath it is counted.
      if (code.skips(element)) {
        return;
      }
      switch (element) {
        case KtIfExpression expression -> decide(expression, 1);
        case KtLoopExpression loop -> decide(loop, 1);
        case KtCatchClause clause -> {
          if (withChainsAndCatches) {
            decide(clause, 1);
          }
        }
        case KtWhenEntry entry -> {
          // An entry's condition and its guard are separate decisions, so an entry like is A if x
          // -> adds 2.
          decide(entry, (!entry.isElse() && !isImplicitElse(entry)) ? 1 : 0);
          decide(entry, entry.getGuard() != null ? 1 : 0);
        }
        case KtBinaryExpression expression -> {
          // The Elvis operator counts even when chains and catches are switched off.
          if (isElvis(expression)) {
            decide(expression, 1);
          } else if (withChainsAndCatches
            && isLogical(expression) && isChainTop(expression)) {
            // Non-top links fall through without a count, so a chain is never counted twice.
            decide(expression, chainOf(expression).size());
          }
        }
        default -> {
        }
      }
      // The walk continues into children of counted nodes, so decisions nested in conditions or
      // bodies count too.
      super.visitElement(element);
    }
  }
}
