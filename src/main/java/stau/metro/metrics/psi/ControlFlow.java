/*
 * Approximates Java's "can complete normally" rule by recursing over PSI statements. Jumps never
 * complete, and blocks complete only if every statement does. Loops complete unless their
 * condition is constant true and no break targets them. Try and switch statements have their own
 * rules. Breaks and continues are located by a visitor that skips nested classes and expressions.
 * The class also exposes switch helpers for default labels and exhaustiveness, plus small queries
 * about else-if chains and switch breaks.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiBreakStatement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiContinueStatement;
import com.intellij.psi.PsiDefaultCaseLabelElement;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLabeledStatement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLoopStatement;
import com.intellij.psi.PsiPattern;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchLabelStatementBase;
import com.intellij.psi.PsiSwitchLabeledRuleStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiSynchronizedStatement;
import com.intellij.psi.PsiThrowStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.PsiYieldStatement;
import com.intellij.psi.util.PsiUtil;

import org.jetbrains.annotations.NotNull;

/** Small Java control-flow helpers with "can complete normally" semantics. */
public final class ControlFlow {
  private ControlFlow() {
  }

  /** Approximation over PSI. Missing statements are treated as normal completion. */
  public static boolean mayCompleteNormally(PsiStatement statement) {
    return switch (statement) {
      case null -> true;
      case PsiReturnStatement ignored -> false;
      case PsiThrowStatement ignored -> false;
      case PsiBreakStatement ignored -> false;
      case PsiContinueStatement ignored -> false;
      case PsiYieldStatement ignored -> false;
      case PsiBlockStatement blockStatement -> blockMayCompleteNormally(blockStatement.getCodeBlock());
      case PsiSynchronizedStatement synchronizedStatement -> blockMayCompleteNormally(synchronizedStatement.getBody());
      // A labeled statement also completes when a labeled break resolves to its inner statement,
      // which isExitedByBreak accepts in addition to breaks resolving to the label itself.
      case PsiLabeledStatement labeledStatement -> mayCompleteNormally(labeledStatement.getStatement())
          || isExitedByBreak(labeledStatement, labeledStatement);
      // Conditions are not evaluated: an if without else always may complete, and with an else
      // either branch suffices, so if (c) return; else throw e; gives false.
      case PsiIfStatement ifStatement -> ifStatement.getElseBranch() == null
          || mayCompleteNormally(ifStatement.getThenBranch())
          || mayCompleteNormally(ifStatement.getElseBranch());
      case PsiWhileStatement whileStatement ->
        !isConstantTrue(whileStatement.getCondition()) || isExitedByBreak(whileStatement, whileStatement);
      case PsiForStatement forStatement ->
        forStatement.getCondition() != null && !isConstantTrue(forStatement.getCondition())
            || isExitedByBreak(forStatement, forStatement);
      case PsiDoWhileStatement doWhileStatement -> doWhileMayCompleteNormally(doWhileStatement);
      case PsiTryStatement tryStatement -> tryMayCompleteNormally(tryStatement);
      case PsiSwitchStatement switchStatement -> switchMayCompleteNormally(switchStatement);
      // Expression statements, declarations, empty statements and other forms are assumed to
      // complete.
      default -> true;
    };
  }

  /** Checks both legacy {@code default:} labels and {@code default} case label elements. */
  public static boolean isDefault(PsiSwitchLabelStatementBase label) {
    if (label.isDefaultCase()) {
      return true;
    }
    var labelElements = label.getCaseLabelElementList();
    // Without an element list there are no case label elements to inspect, so no default element
    // can be present.
    if (labelElements == null) {
      return false;
    }
    for (var element : labelElements.getElements()) {
      if (element instanceof PsiDefaultCaseLabelElement) {
        return true;
      }
    }
    return false;
  }

  public static boolean isElseIf(PsiIfStatement statement) {
    // True only for the inner if of an else-if; an if in the then branch of its parent gives
    // false.
    return statement.getParent() instanceof PsiIfStatement parent
        && parent.getElseBranch() == statement;
  }

  public static boolean isSwitchBreak(PsiBreakStatement statement) {
    return statement.findExitedStatement() instanceof PsiSwitchStatement;
  }

  private static boolean blockMayCompleteNormally(PsiCodeBlock block) {
    if (block == null) {
      return true;
    }
    for (var statement : block.getStatements()) {
      // The first statement that cannot complete stops the scan, so { return; x++; } gives false.
      if (!mayCompleteNormally(statement)) {
        return false;
      }
    }
    return true;
  }

  private static boolean doWhileMayCompleteNormally(PsiDoWhileStatement statement) {
    // A continue aimed at this loop jumps to the condition check, so the body counts as completing
    // even if it otherwise always ends in a jump.
    var bodyMayCompleteNormally = mayCompleteNormally(statement.getBody())
        || isContinued(statement, statement.getBody());
    // Parsed as (body completes and condition not constant true) or a break exits: do { } while
    // (true); gives false without a break.
    return bodyMayCompleteNormally && !isConstantTrue(statement.getCondition())
        || isExitedByBreak(statement, statement);
  }

  private static boolean tryMayCompleteNormally(PsiTryStatement statement) {
    // A finally block that cannot complete overrides everything, even a try block that would
    // complete.
    if (statement.getFinallyBlock() != null && !blockMayCompleteNormally(statement.getFinallyBlock())) {
      return false;
    }
    // Otherwise a completing try block or any completing catch block suffices; resources and catch
    // types are not examined.
    if (blockMayCompleteNormally(statement.getTryBlock())) {
      return true;
    }
    for (var catchBlock : statement.getCatchBlocks()) {
      if (blockMayCompleteNormally(catchBlock)) {
        return true;
      }
    }
    return false;
  }

  private static boolean switchMayCompleteNormally(PsiSwitchStatement switchStatement) {
    var body = switchStatement.getBody();
    if (body == null) {
      return true;
    }
    var statements = body.getStatements();
    // A non-exhaustive switch may match no label and fall past its body, and a break targeting it
    // also completes it; the break search covers only the body.
    if (statements.length == 0 || !isExhaustive(switchStatement, statements)
        || isExitedByBreak(switchStatement, body)) {
      return true;
    }
    // The first statement decides the form; for rule switches, any rule whose body can complete
    // makes the switch complete, and expression bodies fall to the default case and count as
    // completing.
    if (statements[0] instanceof PsiSwitchLabeledRuleStatement) {
      for (var statement : statements) {
        if (statement instanceof PsiSwitchLabeledRuleStatement rule
            && mayCompleteNormally(rule.getBody())) {
          return true;
        }
      }
      return false;
    }
    // Old-style groups fall through, so only the last statement matters; a trailing label with
    // nothing after it, as in case 1: return; default:, gives true.
    var last = statements[statements.length - 1];
    return last instanceof PsiSwitchLabelStatement || mayCompleteNormally(last);
  }

  /** Conservative exhaustiveness approximation. */
  public static boolean isExhaustive(@NotNull PsiSwitchStatement switchStatement) {
    var body = switchStatement.getBody();
    return body != null && isExhaustive(switchStatement, body.getStatements());
  }

  private static boolean isExhaustive(PsiSwitchStatement switchStatement, PsiStatement[] statements) {
    // Selectors other than char, byte, short, int, their boxes, String or enums make an enhanced
    // switch, which is assumed exhaustive. A pattern or null label also does, and a default label
    // always does. An enum switch listing every constant without default therefore counts as not
    // exhaustive.
    var enhanced = !isLegacySelector(switchStatement.getExpression());
    for (var statement : statements) {
      if (statement instanceof PsiSwitchLabelStatementBase labelStatement) {
        if (isDefault(labelStatement)) {
          return true;
        }
        enhanced |= hasPatternOrNull(labelStatement);
      }
    }
    return enhanced;
  }

  private static boolean hasPatternOrNull(PsiSwitchLabelStatementBase labelStatement) {
    var labelElements = labelStatement.getCaseLabelElementList();
    if (labelElements == null) {
      return false;
    }
    for (var element : labelElements.getElements()) {
      // A null case label is recognised by its literal having the null type.
      if (element instanceof PsiPattern
          || element instanceof PsiLiteralExpression literal
          && PsiTypes.nullType().equals(literal.getType())) {
        return true;
      }
    }
    return false;
  }

  private static boolean isLegacySelector(PsiExpression expression) {
    var type = expression == null ? null : expression.getType();
    // A missing selector or an unresolved type counts as legacy, so the switch is never assumed
    // exhaustive on that basis.
    if (type == null) {
      return true;
    }
    // Unboxing lets Integer, Character, Short and Byte selectors count as legacy like their
    // primitives.
    var primitive = PsiPrimitiveType.getOptionallyUnboxedType(type);
    if (primitive != null && (PsiTypes.charType().equals(primitive)
        || PsiTypes.byteType().equals(primitive)
        || PsiTypes.shortType().equals(primitive)
        || PsiTypes.intType().equals(primitive))) {
      return true;
    }
    if (type.equalsToText("java.lang.String")) {
      return true;
    }
    var aClass = PsiUtil.resolveClassInClassTypeOnly(type);
    return aClass != null && aClass.isEnum();
  }

  private static boolean isConstantTrue(PsiExpression condition) {
    if (condition == null) {
      return false;
    }
    // Relies on the platform's constant evaluator rather than ConstantExpressions; only a Boolean
    // TRUE result counts, so unevaluable conditions give false.
    var value = JavaPsiFacade.getInstance(condition.getProject())
        .getConstantEvaluationHelper()
        .computeConstantExpression(condition);
    return Boolean.TRUE.equals(value);
  }

  private static boolean isExitedByBreak(PsiStatement statement, PsiElement inside) {
    // A one-element array serves as a mutable flag the anonymous visitor can set, since captured
    // locals must be effectively final.
    var found = new boolean[] {false};
    inside.accept(new JumpVisitor() {
      @Override
      public void visitBreakStatement(@NotNull PsiBreakStatement breakStatement) {
        var exitedStatement = breakStatement.findExitedStatement();
        if (exitedStatement == statement
            || statement instanceof PsiLabeledStatement labeledStatement
            && exitedStatement == labeledStatement.getStatement()
            && breakStatement.getLabelIdentifier() != null) {
          found[0] = true;
          // The walk stops at the first matching break, since one is enough.
          stopWalking();
        }
      }
    });
    return found[0];
  }

  private static boolean isContinued(PsiLoopStatement loopStatement, PsiStatement body) {
    if (body == null) {
      return false;
    }
    var found = new boolean[] {false};
    body.accept(new JumpVisitor() {
      @Override
      public void visitContinueStatement(@NotNull PsiContinueStatement continueStatement) {
        // Labeled and unlabeled continues both count, as long as they resolve to this loop.
        if (continueStatement.findContinuedStatement() == loopStatement) {
          found[0] = true;
          stopWalking();
        }
      }
    });
    return found[0];
  }

  /** Does not descend into nested classes or expressions, so jumps inside them are ignored. */
  private static abstract class JumpVisitor extends JavaRecursiveElementWalkingVisitor {
    /**
     * The empty override skips the call to super, which is what keeps the walker from entering the
     * class.
     */
    @Override
    public void visitClass(@NotNull PsiClass aClass) {
    }

    @Override
    public void visitExpression(@NotNull PsiExpression expression) {
    }
  }
}
