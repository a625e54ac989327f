/*
 * Counts decision points in a PSI subtree with one recursive visitor and returns that count plus
 * one. The three public entry points differ only in what they pass to count: whether chains of &&
 * or || and catch sections are counted, and an optional filter that each decision element must
 * pass. Each call builds a fresh visitor, so calls share no state.
 */
package stau.metro.metrics.complexity;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchLabelStatementBase;
import com.intellij.psi.PsiSwitchLabeledRuleStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.metrics.psi.ControlFlow;

/**
 * McCabe cyclomatic complexity: {@code decisions + 1}.
 */
public final class CyclomaticComplexity {

    private CyclomaticComplexity() {
    }

    /**
     * Counts every decision kind; e.g. `if (a && b) {} else if (c) {}` gives 1 + two ifs + one &&
     * = 4, because the else-if is a nested if that the walk also reaches.
     */
    public static int calculate(@Nullable PsiElement element) {
        return count(element, true, null);
    }

    /**
     * Branch count ignoring logical operators and catches.
     */
    public static int calculateBranches(@Nullable PsiElement element) {
        // For `if (a && b) {} else if (c) {}` this gives 1 + 2 = 3, since the && chain adds
        // nothing here.
        return count(element, false, null);
    }

    /** Counts only the decisions that satisfy {@code filter}. */
    public static int calculate(@Nullable PsiElement element, Predicate<PsiElement> filter) {
        // The filter is tested on the element that carries each count, so a passing chain or
        // switch group adds all of its count at once.
        return count(element, true, filter);
    }

    /**
     * Only && and || are treated as decisions; & and | on booleans are not.
     */
    static boolean isLogical(IElementType operation) {
        return operation == JavaTokenType.ANDAND || operation == JavaTokenType.OROR;
    }

    /**
     * A null element yields 1, the base value for code with no decisions.
     */
    private static int count(@Nullable PsiElement element, boolean withChainsAndCatches, @Nullable Predicate<PsiElement> filter) {
        if (element == null) return 1;
        DecisionVisitor visitor = new DecisionVisitor(withChainsAndCatches, filter);
        element.accept(visitor);
        return 1 + visitor.decisions;
    }

    /**
     * Each override adds its count before calling super, so decisions nested inside the construct
     * are still reached and counted.
     */
    private static final class DecisionVisitor extends JavaRecursiveElementWalkingVisitor {
        private final boolean withChainsAndCatches;
        private final @Nullable
        Predicate<PsiElement> filter;
        private int decisions = 0;

        DecisionVisitor(boolean withChainsAndCatches, @Nullable Predicate<PsiElement> filter) {
            this.withChainsAndCatches = withChainsAndCatches;
            this.filter = filter;
        }

        /**
         * A zero count is dropped before the filter is consulted, so the filter never sees, e.g.,
         * a default group that has no guards.
         */
        private void decide(PsiElement decision, int count) {
            if (count > 0 && (filter == null || filter.test(decision))) decisions += count;
        }

        @Override
        public void visitIfStatement(@NotNull PsiIfStatement statement) {
            decide(statement, 1);
            super.visitIfStatement(statement);
        }

        @Override
        public void visitForStatement(@NotNull PsiForStatement statement) {
            decide(statement, 1);
            super.visitForStatement(statement);
        }

        @Override
        public void visitForeachStatement(@NotNull PsiForeachStatement statement) {
            decide(statement, 1);
            super.visitForeachStatement(statement);
        }

        @Override
        public void visitWhileStatement(@NotNull PsiWhileStatement statement) {
            decide(statement, 1);
            super.visitWhileStatement(statement);
        }

        @Override
        public void visitDoWhileStatement(@NotNull PsiDoWhileStatement statement) {
            decide(statement, 1);
            super.visitDoWhileStatement(statement);
        }

        @Override
        public void visitConditionalExpression(@NotNull PsiConditionalExpression expression) {
            decide(expression, 1);
            super.visitConditionalExpression(expression);
        }

        @Override
        public void visitCatchSection(@NotNull PsiCatchSection section) {
            // Each catch clause is one more path out of the try, counted only in the full metric.
            if (withChainsAndCatches) decide(section, 1);
            super.visitCatchSection(section);
        }

        @Override
        public void visitPolyadicExpression(@NotNull PsiPolyadicExpression expression) {
            if (withChainsAndCatches && isLogical(expression.getOperationTokenType())) {
                // A chain `a && b && c` is one polyadic expression with three operands and adds 2;
                // `a && b || c` is an || over a nested &&, and each of them adds 1.
                decide(expression, expression.getOperands().length - 1);
            }
            super.visitPolyadicExpression(expression);
        }

        @Override
        public void visitSwitchLabelStatement(@NotNull PsiSwitchLabelStatement statement) {
            // A statement group has several labels; only the last one counts the group, and a group containing a
            // default label adds no decision of its own, only its guards.
            if (!(PsiTreeUtil.getNextSiblingOfType(statement, PsiStatement.class) instanceof PsiSwitchLabelStatement)) {
                // From the last label the loop walks back over the group's earlier labels and
                // stops at the first statement that is not a label. For `case 1: case 2: default:`
                // it sees all three labels, finds the default and adds only the guards.
                boolean isDefault = false;
                int guards = 0;
                PsiElement element = statement;
                while (element instanceof PsiSwitchLabelStatement groupLabel) {
                    isDefault |= ControlFlow.isDefault(groupLabel);
                    guards += (groupLabel.getGuardExpression() != null) ? 1 : 0;
                    element = PsiTreeUtil.getPrevSiblingOfType(element, PsiStatement.class);
                }
                countGroup(statement, isDefault, guards);
            }
            super.visitSwitchLabelStatement(statement);
        }

        @Override
        public void visitSwitchLabeledRuleStatement(@NotNull PsiSwitchLabeledRuleStatement statement) {
            // A rule `case X ->` is a group of its own; `case A when x > 0 ->` adds 1 for the case
            // and 1 for its guard.
            countGroup(statement, ControlFlow.isDefault(statement), statement.getGuardExpression() != null ? 1 : 0);
            super.visitSwitchLabeledRuleStatement(statement);
        }

        /**
         * One group adds 1 unless it holds default, plus one per guard; e.g. two guarded labels in
         * a group without default add 3.
         */
        private void countGroup(PsiSwitchLabelStatementBase last, boolean isDefault, int guards) {
            decide(last, isDefault ? 0 : 1);
            decide(last, guards);
        }
    }
}
