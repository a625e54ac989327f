/*
 * Counts control-flow constructs while a JavaWalkingVisitor walks a tree. Each override runs the
 * superclass visit first and then adds one to controlStatements, which a subclass reads after
 * accept returns. Branches, loops, jumps, switch forms, yield, synchronized and try each add
 * exactly one.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiBreakStatement;
import com.intellij.psi.PsiContinueStatement;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiSwitchExpression;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchLabeledRuleStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiSynchronizedStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.PsiYieldStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.JavaWalkingVisitor;

class ControlStatementCounter extends JavaWalkingVisitor {

  /**
   * Shared with subclasses. It starts at zero and is never reset, so one instance should measure
   * only one tree.
   */
  protected int controlStatements = 0;

  @Override
  public void visitIfStatement(@NotNull PsiIfStatement statement) {
    super.visitIfStatement(statement);
    // An else-if is its own PsiIfStatement, so if (a) {} else if (b) {} counts 2.
    controlStatements++;
  }

  @Override
  public void visitDoWhileStatement(@NotNull PsiDoWhileStatement statement) {
    super.visitDoWhileStatement(statement);
    controlStatements++;
  }

  @Override
  public void visitContinueStatement(@NotNull PsiContinueStatement statement) {
    super.visitContinueStatement(statement);
    // A labelled continue counts the same as a plain one.
    controlStatements++;
  }

  @Override
  public void visitBreakStatement(@NotNull PsiBreakStatement statement) {
    super.visitBreakStatement(statement);
    // Counts every break, including one that only ends a switch case.
    controlStatements++;
  }

  @Override
  public void visitForStatement(@NotNull PsiForStatement statement) {
    super.visitForStatement(statement);
    controlStatements++;
  }

  @Override
  public void visitForeachStatement(@NotNull PsiForeachStatement statement) {
    super.visitForeachStatement(statement);
    controlStatements++;
  }

  @Override
  public void visitSwitchLabelStatement(@NotNull PsiSwitchLabelStatement statement) {
    super.visitSwitchLabelStatement(statement);
    // Each case or default label in a colon-style switch counts on its own. A switch with three
    // case labels therefore adds 4, one for the switch itself and three for the labels.
    controlStatements++;
  }

  @Override
  public void visitSwitchStatement(@NotNull PsiSwitchStatement statement) {
    super.visitSwitchStatement(statement);
    // The switch statement itself counts once in addition to its labels or rules.
    controlStatements++;
  }

  @Override
  public void visitSwitchExpression(@NotNull PsiSwitchExpression expression) {
    super.visitSwitchExpression(expression);
    // A switch expression counts like a switch statement, along with its labels or rules.
    controlStatements++;
  }

  @Override
  public void visitSwitchLabeledRuleStatement(@NotNull PsiSwitchLabeledRuleStatement statement) {
    super.visitSwitchLabeledRuleStatement(statement);
    // Arrow-style rules count per rule, as labels do, so switch (x) { case 1 -> a(); default ->
    // b(); } counts 3.
    controlStatements++;
  }

  @Override
  public void visitYieldStatement(@NotNull PsiYieldStatement statement) {
    super.visitYieldStatement(statement);
    // A yield inside a switch expression counts in addition to the rule or label that holds it.
    controlStatements++;
  }

  @Override
  public void visitSynchronizedStatement(@NotNull PsiSynchronizedStatement statement) {
    super.visitSynchronizedStatement(statement);
    controlStatements++;
  }

  @Override
  public void visitTryStatement(@NotNull PsiTryStatement statement) {
    super.visitTryStatement(statement);
    // A try counts once, however many catch or finally parts it has.
    controlStatements++;
  }

  @Override
  public void visitWhileStatement(@NotNull PsiWhileStatement statement) {
    super.visitWhileStatement(statement);
    controlStatements++;
  }
}
