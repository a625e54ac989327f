/*
 * Computes NPath complexity by giving PathCount one rule per composite kind of element. Branches
 * and loops add the paths of their parts, logical operators add their operands, and a try
 * statement multiplies by its finally block. Every other element multiplies its children as a
 * sequence. PathCount works bottom-up and passes each rule the finished values of the element's
 * direct children, so a rule only combines numbers. Subtracting one from a condition or selector
 * works because every value is at least 1, which leaves 0 for a part that does not branch.
 */
package stau.metro.metrics.complexity;

import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiConditionalLoopStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchBlock;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchLabeledRuleStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiTryStatement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ControlFlow;
import stau.metro.metrics.psi.CurrentFileCache;

/**
 * NPath complexity: the number of acyclic execution paths through a method.
 *
 * <p>Values are capped at {@link PathCount#CAP} and computed iteratively, so pathological
 * generated methods neither overflow nor recurse out of stack.
 */
public final class NPathComplexity {
  private static final PathCount.Rules RULES = NPathComplexity::paths;

  private NPathComplexity() {
  }

  /** NPath of an element, treated as if it were a method body (statements composed in sequence). */
  public static long calculate(@Nullable PsiElement element) {
    // Nothing is skipped, and a null element or one without children counts as a single path.
    return PathCount.count(element, RULES, ignored -> false);
  }

  public static long ofMethod(@NotNull PsiMethod method, @NotNull RunContext context) {
    // The lambda counts the method body, so a method without a body yields 1; the value is kept in
    // the run's file cache under the Paths type.
    return context.get(CurrentFileCache.INPUT)
      .methodValue(method, Paths.class, m -> new Paths(calculate(m.getBody()))).value();
  }

  /**
   * Path contribution of one composite; statements, labels and non-logical expressions are
   * {@code null} and counted as sequencing.
   */
  private static @Nullable Long paths(@NotNull PsiElement element, @NotNull PathCount.Children children) {
    // When a rule returns a value, the product of the element's other children is dropped, so each
    // case must name every part that can branch. Example: if (a && b) x(); else y(); gives
    // condition 2 - 1 = 1, then-branch 1 and else-branch 1, for a total of 3.
    return switch (element) {
      // NP(if c A else B) = NP(c) - 1 + NP(A) + NP(B): the missing else counts as empty (x1)
      case PsiIfStatement s -> PathCount.sum(
        children.of(s.getCondition()) - 1, children.of(s.getThenBranch()), children.of(s.getElseBranch()));
      // loops: body paths plus one path that skips the body
      case PsiForStatement s -> PathCount.sum(
        children.of(s.getCondition()) - 1, children.of(s.getBody()),
        1, children.of(s.getInitialization()) - 1, children.of(s.getUpdate()) - 1);
      // This case also covers while and do-while; it comes after the for case so that a for
      // statement keeps its initialization and update terms.
      case PsiConditionalLoopStatement s -> PathCount.sum(
        children.of(s.getCondition()) - 1, children.of(s.getBody()), 1);
      case PsiForeachStatement s -> PathCount.sum(children.of(s.getIteratedValue()) - 1, children.of(s.getBody()), 1);
      case PsiConditionalExpression e -> PathCount.sum(
        children.of(e.getCondition()) - 1, children.of(e.getThenExpression()), children.of(e.getElseExpression()));
      // Operands add rather than multiply. Example: a || b || c gives 3, and an enclosing if
      // subtracts one, which leaves two extra paths.
      case PsiPolyadicExpression e when CyclomaticComplexity.isLogical(e.getOperationTokenType()) -> {
        long paths = 0;
        for (PsiExpression operand : e.getOperands()) {
          paths = PathCount.sum(paths, children.of(operand));
        }
        yield paths;
      }
      // selector paths add to the paths of the switch body
      case PsiSwitchBlock s -> PathCount.sum(children.of(s.getExpression()) - 1, children.of(s.getBody()));
      case PsiCodeBlock b when b.getParent() instanceof PsiSwitchBlock s && s.getBody() == b -> switchBody(b, children);
      // A rule's body is one alternative and a guard adds its own paths. Example: case X x when
      // x.ok() -> f(); with a one-path guard gives 2.
      case PsiSwitchLabeledRuleStatement r -> PathCount.sum(
        children.of(r.getBody()), r.getGuardExpression() == null ? 0 : children.of(r.getGuardExpression()));
      case PsiSwitchLabelStatement l -> children.of(l.getGuardExpression());
      // each catch adds its paths;
      // the finally block always runs, so it multiplies in
      case PsiTryStatement s -> {
        // A missing resource list or finally block is looked up as null and counts as 1, so the
        // product is unchanged.
        long paths = PathCount.times(children.of(s.getResourceList()), children.of(s.getTryBlock()));
        for (PsiCatchSection section : s.getCatchSections()) {
          paths = PathCount.sum(paths, children.of(section));
        }
        yield PathCount.times(paths, children.of(s.getFinallyBlock()));
      }
      default -> null;
    };
  }

  /**
   * A switch body sums the paths of its labeled rules and of its statement groups: consecutive
   * labels share one group, the statements of a group multiply, and guarded labels add their
   * guard's paths. A switch statement that is not exhaustive adds one path for no match.
   */
  private static long switchBody(PsiCodeBlock body, PathCount.Children children) {
    // Example: case 1: case 2: a(); b(); case 3: c(); puts the first two labels in one group (1 x
    // 1 = 1) and case 3 in another, which gives 2, plus 1 if the switch statement is not
    // exhaustive, so 3. Group starts at 0, so statements before the first label multiply to
    // nothing.
    long paths = 0;
    long group = 0;
    boolean inGroup = false;
    for (PsiStatement statement : body.getStatements()) {
      if (statement instanceof PsiSwitchLabeledRuleStatement rule) {
        paths = PathCount.sum(paths, children.of(rule));
      } else if (statement instanceof PsiSwitchLabelStatement label) {
        // Only the first label in a run of labels closes the previous group and opens a new one at
        // 1.
        if (!inGroup) {
          paths = PathCount.sum(paths, group);
          group = 1;
          inGroup = true;
        }
        // a guarded label adds the paths of its guard
        if (label.getGuardExpression() != null) {
          paths = PathCount.sum(paths, children.of(label));
        }
      } else {
        // Clearing inGroup makes the next label start a new group.
        group = PathCount.times(group, children.of(statement));
        inGroup = false;
      }
    }
    // Adds the last group, which the loop closes only when another label follows it.
    paths = PathCount.sum(paths, group);
    // without default or a total pattern an unmatched switch is one more path
    if (body.getParent() instanceof PsiSwitchStatement s && !ControlFlow.isExhaustive(s)) {
      paths = PathCount.sum(paths, 1);
    }
    return paths;
  }

  private record Paths(long value) {
  }
}
