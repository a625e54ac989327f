/*
 * Counts the expressions in one declaration's code. count builds the KotlinCode view of the
 * declaration and runs a Counter over it. Counter prunes annotations, types, type constraints and
 * skipped code, asks counts whether each element adds one, and stops descending into expressions
 * that Constants proves constant. Constants memoizes its decisions for the lifetime of one
 * Counter. The helper predicates keep one construct from being counted at several levels, such as
 * a call and its callee name, or the inner links of a chained operator.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnnotatedExpression;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtAnonymousInitializer;
import org.jetbrains.kotlin.psi.KtArrayAccessExpression;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBinaryExpressionWithTypeRHS;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtBlockStringTemplateEntry;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtConstructorDelegationCall;
import org.jetbrains.kotlin.psi.KtContainerNodeForControlStructureBody;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDoubleColonExpression;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtFinallySection;
import org.jetbrains.kotlin.psi.KtFunction;
import org.jetbrains.kotlin.psi.KtFunctionLiteral;
import org.jetbrains.kotlin.psi.KtIfExpression;
import org.jetbrains.kotlin.psi.KtInstanceExpressionWithLabel;
import org.jetbrains.kotlin.psi.KtIsExpression;
import org.jetbrains.kotlin.psi.KtLabeledExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtLoopExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtObjectLiteralExpression;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtParenthesizedExpression;
import org.jetbrains.kotlin.psi.KtPostfixExpression;
import org.jetbrains.kotlin.psi.KtPrefixExpression;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;
import org.jetbrains.kotlin.psi.KtSuperExpression;
import org.jetbrains.kotlin.psi.KtThisExpression;
import org.jetbrains.kotlin.psi.KtTryExpression;
import org.jetbrains.kotlin.psi.KtTypeAlias;
import org.jetbrains.kotlin.psi.KtTypeConstraintList;
import org.jetbrains.kotlin.psi.KtTypeReference;
import org.jetbrains.kotlin.psi.KtValueArgumentName;
import org.jetbrains.kotlin.psi.KtWhenEntry;
import org.jetbrains.kotlin.psi.KtWhenExpression;

/**
 * Counts the executable expressions in a Kotlin declaration's code.
 *
 * <p>Literals, references used as values, calls, operators and similar expressions count once each;
 * {@code if}, {@code when} and {@code try} count only when their value is used. Annotations, types,
 * type constraints and code that {@link KotlinCode#skips} are not walked, and nothing inside a
 * constant expression is counted.
 */
final class KotlinExpressions {

  private KotlinExpressions() {
  }

  /**
   * The result is the number of counted elements reachable from the code, and zero when the code
   * contains none of the counted kinds.
   */
  static int count(@NotNull final KtDeclaration method) {
    final KotlinCode code = KotlinCode.of(method);
    final Counter counter = new Counter(code);
    code.accept(counter);
    return counter.expressions;
  }

  /** Walks a declaration's code and counts the expressions in it. */
  private static final class Counter extends PsiRecursiveElementWalkingVisitor {
    private final KotlinCode code;
    /**
     * One memo per Counter, so constant decisions are shared across the walk of one declaration
     * but never between count calls.
     */
    private final Constants constants = new Constants();
    private int expressions = 0;

    private Counter(final KotlinCode code) {
      this.code = code;
    }

    @Override
    public void visitElement(@NotNull final PsiElement element) {
      // These checks run before counting, so nothing inside an annotation, type reference,
      // constraint list or skipped code is counted or even visited.
      if (element instanceof KtAnnotationEntry || element instanceof KtTypeReference
          || element instanceof KtTypeConstraintList || code.skips(element)) {
        return;
      }
      if (counts(element)) {
        expressions++;
        // A constant expression counts once; nothing inside it is counted.
        if (element instanceof final KtExpression expression && constants.isConstant(expression)) {
          return;
        }
      }
      // Counted non-constant elements and non-counting elements still have their children walked,
      // so the operands of a call or an operator are counted on their own.
      super.visitElement(element);
    }

    private boolean counts(final PsiElement element) {
      return switch (element) {
        case KtConstantExpression ignored -> true;
        case KtStringTemplateExpression ignored -> true;
        // Identifier references, except names in callee, argument-name, label, callable-reference
        // and selector positions, and class names used as receivers.
        case KtNameReferenceExpression name -> isValue(name);
        // A qualified access that itself names a class as a receiver is not counted separately.
        case KtQualifiedExpression qualified -> !namesAClass(qualified);
        // A call that is the selector of a qualified expression is covered by that expression:
        // a.f() adds 2, one for the qualified expression and one for a, since both the call f()
        // and its callee name are skipped.
        case KtCallExpression call -> !isSelector(call);
        // Only an explicit this(...) or super(...) delegation counts; an implicit one adds
        // nothing.
        case KtConstructorDelegationCall delegation -> !delegation.isImplicit();
        case KtBinaryExpression binary -> !isInnerOfAChain(binary);
        case KtPrefixExpression ignored -> true;
        case KtPostfixExpression ignored -> true;
        case KtIsExpression ignored -> true;
        case KtBinaryExpressionWithTypeRHS ignored -> true;
        case KtParenthesizedExpression ignored -> true;
        case KtArrayAccessExpression ignored -> true;
        case KtThisExpression ignored -> true;
        case KtSuperExpression ignored -> true;
        case KtLambdaExpression ignored -> true;
        case KtObjectLiteralExpression ignored -> true;
        case KtDoubleColonExpression ignored -> true;
        case KtCollectionLiteralExpression ignored -> true;
        // Only an anonymous function that is not a boundary of the code counts.
        case KtNamedFunction function -> !code.isBoundary(function) && function.getName() == null;
        // Control structures count only when their value is used.
        case KtIfExpression ignored -> isUsedAsValue(element);
        case KtWhenExpression ignored -> isUsedAsValue(element);
        case KtTryExpression ignored -> isUsedAsValue(element);
        default -> false;
      };
    }

    /** A simple-name reference counts only when it is a <em>use</em> of a value, not a name in another role. */
    private boolean isValue(final KtNameReferenceExpression name) {
      final PsiElement parent = name.getParent();
      if (parent instanceof final KtCallExpression call && call.getCalleeExpression() == name) {
        return false;      // the function name of a call — covered as a call
      }
      if (parent instanceof KtValueArgumentName || parent instanceof KtInstanceExpressionWithLabel
          || (parent instanceof final KtCallableReferenceExpression ref && ref.getCallableReference() == name)
          || (parent instanceof final KtQualifiedExpression qualified && qualified.getSelectorExpression() == name)) {
        return false;      // an argument name, a `this@`/`super@` label, a bare `::f` callable, a selector
      }
      // A receiver that names a class is not a value.
      return !isReceiver(name) || !namesAClass(name);
    }

    /** True when {@code expression} is the receiver of a qualified or double-colon expression. */
    private static boolean isReceiver(final KtExpression expression) {
      // Identity comparison with the parent's receiver slot tells the receiver apart from a
      // selector or argument under the same parent.
      final PsiElement parent = expression.getParent();
      return (parent instanceof final KtQualifiedExpression qualified && qualified.getReceiverExpression() == expression)
          || (parent instanceof final KtDoubleColonExpression ref && ref.getReceiverExpression() == expression);
    }

    /**
     * True when {@code expression} is a receiver whose name (its selector, if qualified) resolves to a
     * class, object, type alias or package, not an enum entry or an instance value.
     */
    private static boolean namesAClass(final KtExpression expression) {
      if (!isReceiver(expression)) {
        return false;
      }
      // For a qualified receiver such as pkg.Foo in pkg.Foo.bar(), only its last name Foo is
      // resolved, so the whole pkg.Foo is treated as naming a class.
      final KtExpression name = expression instanceof final KtQualifiedExpression qualified
        ? qualified.getSelectorExpression() : expression;
      if (!(name instanceof KtNameReferenceExpression)) {
        return false;
      }
      // Enum entries are passed over because an entry is a value: in Color.RED.ordinal the
      // receiver Color.RED counts, while Color alone does not.
      for (final PsiElement target : KotlinTargets.of(name)) {
        if (target instanceof KtEnumEntry) {
          continue;
        }
        if (target instanceof KtClassOrObject || target instanceof KtTypeAlias
            || target instanceof PsiClass || target instanceof PsiPackage) {
          return true;
        }
      }
      return false;
    }

    /** {@code x.y} / {@code pkg.fn()} is counted as a whole, not again for its selector. */
    private static boolean isSelector(final KtExpression expression) {
      return expression.getParent() instanceof final KtQualifiedExpression qualified
        && qualified.getSelectorExpression() == expression;
    }

    /**
     * A chain of the same operator ({@code a + b + c}, nested as {@code (a + b) + c}) counts once: an
     * inner binary expression is skipped when it is the left operand of an outer one with the same
     * operator token. Infix calls named by an identifier are never skipped.
     */
    private static boolean isInnerOfAChain(final KtBinaryExpression binary) {
      // For a - b - c the inner a - b is skipped and only the outer one counts, while in a - b + c
      // the tokens differ and both count; only the left operand is tested, so a same-operator
      // chain nested on the right counts every link.
      final Object op = binary.getOperationToken();
      // All named infix calls share the IDENTIFIER token, so without this a shl b and c would
      // collapse to a single count despite naming different functions.
      if (op == KtTokens.IDENTIFIER) {
        return false;
      }
      return binary.getParent() instanceof final KtBinaryExpression outer
        && outer.getLeft() == binary && outer.getOperationToken() == op;
    }

    /** True when the value of {@code element} is used, following it up through blocks, branches and wrappers. */
    private static boolean isUsedAsValue(PsiElement element) {
      // Each step moves element up to the construct that passes its value on; the loop ends at the
      // first parent that consumes or discards it. In fun f() { if (c) 1 else 2 } the if is the
      // last statement of a named function's block and is unused, whereas fun f() = if (c) 1 else
      // 2 reaches the function at once and is used.
      while (true) {
        final PsiElement parent = element.getParent();
        switch (parent) {
          case final KtBlockExpression block -> {
            // Only the last statement of a block can be its value; any earlier statement is
            // discarded.
            if (block.getStatements().getLast() != element) {
              return false;
            }
            final PsiElement owner = block.getParent();
            // The last statement of a lambda body is the lambda's result, so it is used.
            if (owner instanceof KtFunctionLiteral) {
              return true;
            }
            // Named functions, initializers and other non-class, non-property declarations end the
            // search as unused; a block owned by a class or property continues upward with the
            // block as element.
            if (owner instanceof KtNamedFunction || owner instanceof KtAnonymousInitializer
                || (owner instanceof KtDeclaration && !(owner instanceof KtClassOrObject) && !(owner instanceof KtProperty))) {
              return false;
            }
            element = block;
          }
          case final KtContainerNodeForControlStructureBody container -> {
            final PsiElement owner = container.getParent();
            // A loop body's value is never used, whereas other bodies, such as if branches, defer
            // to the owning expression.
            if (owner instanceof KtLoopExpression) {
              return false;
            }
            element = owner;
          }
          case final KtWhenEntry entry -> {
            // A child of a when entry other than its result expression is a condition, whose value
            // is always used; the result expression defers to the when expression itself.
            if (entry.getExpression() != element) {
              return true;
            }
            element = entry.getParent();
          }
          case final KtCatchClause clause -> {
            // A catch body defers to the try expression, and the next iteration inspects the try's
            // parent.
            element = clause.getParent();
          }
          case KtTryExpression ignored -> {
            // The try block, as a direct child of the try expression, defers to the try in the
            // same way.
            element = parent;
          }
          case KtFinallySection ignored -> {
            // A finally block's value never becomes the value of the try.
            return false;
          }
          case KtLabeledExpression ignored -> {
            element = parent;
          }
          case KtAnnotatedExpression ignored -> {
            element = parent;
          }
          case KtAnonymousInitializer ignored -> {
            return false;
          }
          // Any other parent, such as a property initializer, an argument, a return or an
          // operator, consumes the value, and a missing parent is treated the same way.
          case null, default -> {
            return true;
          }
        }
      }
    }
  }

  /**
   * Decides whether an expression is built only from literals and constant references through
   * non-assigning operators, caching each decided element.
   */
  static final class Constants {
    /**
     * Keys are compared by reference, so textually equal expressions at different places are
     * decided separately; a missing key means undecided.
     */
    private final Map<PsiElement, Boolean> constants = new IdentityHashMap<>();

    boolean isConstant(@NotNull final KtExpression expression) {
      // The syntactic check runs first, so expressions of other kinds never enter the memo or the
      // stack.
      return isConstantCandidate(expression) && decide(expression);
    }

    private static boolean isConstantCandidate(final KtExpression expression) {
      return expression instanceof KtConstantExpression
        || expression instanceof KtStringTemplateExpression
        || expression instanceof KtParenthesizedExpression
        || expression instanceof KtPrefixExpression
        || (expression instanceof final KtBinaryExpression binary && binary.getOperationToken() != KtTokens.IDENTIFIER)
        || expression instanceof KtNameReferenceExpression
        || expression instanceof KtQualifiedExpression;
    }

    /**
     * True when every leaf of {@code root} is a literal or a constant reference, combined through
     * non-assigning operators. Decided iteratively and memoized per element.
     */
    private boolean decide(final KtExpression root) {
      final Boolean known = constants.get(root);
      if (known != null) {
        return known;
      }
      // The stack gives a depth-first, post-order evaluation without recursion, so Java stack
      // depth does not grow with nesting; the top element is decided only once all of its operands
      // are in the map.
      final Deque<PsiElement> pending = new ArrayDeque<>();
      pending.push(root);
      while (!pending.isEmpty()) {
        // checkCanceled throws when the surrounding progress is cancelled, aborting a long
        // evaluation.
        ProgressManager.checkCanceled();
        final PsiElement element = pending.peek();
        // An element may already be decided when it was reached earlier as another element's
        // operand or on an earlier call.
        if (constants.containsKey(element)) {
          pending.pop();
          continue;
        }
        final List<PsiElement> operands = operandsOf(element);
        if (operands == null) {
          // Every element still on the stack is waiting on the one above it, so one non-constant
          // leaf makes them all non-constant: for 1 + y with y local, both y and the sum are
          // stored as false and the loop ends.
          for (final PsiElement waiting : pending) {
            constants.put(waiting, false);
          }
          pending.clear();
        } else if (operands.isEmpty()) {
          constants.put(element, true);
          pending.pop();
        } else {
          // Operands are checked in order and the first undecided one is pushed, so each visit
          // either decides the element or descends one level; for 1 + X with X const, the sum is
          // visited three times before it is stored as true.
          PsiElement undecided = null;
          boolean allConstant = true;
          for (final PsiElement operand : operands) {
            final Boolean value = constants.get(operand);
            if (value == null) {
              undecided = operand;
              break;
            }
            // An operand already decided false makes the result false, but every operand must
            // still be decided before the element is stored.
            allConstant &= value;
          }
          if (undecided != null) {
            pending.push(undecided);
          } else {
            constants.put(element, allConstant);
            pending.pop();
          }
        }
      }
      // The root is always in the map here, stored either directly or as false together with the
      // rest of the stack.
      return constants.get(root);
    }

    /**
     * Returns an empty list for a constant leaf, null for anything that cannot be constant, and
     * otherwise the operands whose decisions determine the element.
     */
    private static List<PsiElement> operandsOf(final PsiElement element) {
      final List<PsiElement> none = List.of();
      return switch (element) {
        case KtConstantExpression ignored -> none;
        // A template is a constant leaf only when no entry is a ${...} block and no entry carries
        // an expression, so "a\n" qualifies while "$x" does not.
        case final KtStringTemplateExpression template -> Arrays.stream(template.getEntries())
          .allMatch(entry -> entry.getExpression() == null && !(entry instanceof KtBlockStringTemplateEntry))
            ? none : null;
        case final KtParenthesizedExpression parenthesized -> operandList(parenthesized.getExpression());
        // Only unary minus, unary plus and logical not pass their operand through; increments and
        // other prefix operators make the expression non-constant.
        case final KtPrefixExpression prefix -> isArithmetic(prefix.getOperationToken())
            ? operandList(prefix.getBaseExpression()) : null;
        // Named infix calls and every assignment operator, compound ones such as += included, are
        // rejected; other operators, comparisons included, combine both operands.
        case final KtBinaryExpression binary -> binary.getOperationToken() != KtTokens.IDENTIFIER
          && !KtTokens.ALL_ASSIGNMENTS.contains(binary.getOperationToken())
            ? operandList(binary.getLeft(), binary.getRight()) : null;
        // A bare name is constant only when it resolves to a constant and is not shadowed by a
        // same-named parameter or an earlier local property.
        case final KtNameReferenceExpression name -> !isLocal(name) && isConstantReference(name) ? none : null;
        // A qualified name such as Limits.MAX is constant when its selector resolves to a constant
        // and its receiver names a class, object, alias or package, not an instance.
        case final KtQualifiedExpression qualified -> qualified.getSelectorExpression() instanceof final KtNameReferenceExpression selector
            && isConstantReference(selector) && namesAClassOnly(qualified.getReceiverExpression()) ? none : null;
        default -> null;
      };
    }

    private static boolean isArithmetic(final Object token) {
      return token == KtTokens.MINUS || token == KtTokens.PLUS || token == KtTokens.EXCL;
    }

    /**
     * Any missing operand, as in incomplete code, makes the whole list null, so the element is
     * non-constant.
     */
    private static List<PsiElement> operandList(final KtExpression... operands) {
      final List<PsiElement> list = new ArrayList<>();
      for (final KtExpression operand : operands) {
        if (operand == null) {
          return null;
        }
        list.add(operand);
      }
      return list;
    }

    /**
     * Unlike namesAClass this does not require receiver position, because the caller always passes
     * a receiver; a qualified receiver is judged by its last name.
     */
    private static boolean namesAClassOnly(final KtExpression receiver) {
      final KtExpression name = receiver instanceof final KtQualifiedExpression qualified
          ? qualified.getSelectorExpression() : receiver;
      if (!(name instanceof KtNameReferenceExpression)) {
        return false;
      }
      for (final PsiElement target : KotlinTargets.of(name) ) {
        if ((target instanceof KtClassOrObject && !(target instanceof KtEnumEntry))
            || target instanceof KtTypeAlias
            || target instanceof PsiClass
            || target instanceof PsiPackage) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when the name matches a value parameter of an enclosing function or a property declared
     * earlier in an enclosing block, searching up to the nearest class or object.
     */
    static boolean isLocal(@NotNull final KtNameReferenceExpression name) {
      final String text = name.getReferencedName();
      PsiElement child = name;
      PsiElement scope = name.getParent();
      // Matching is by text, not by resolution, so any same-named parameter or earlier property
      // shadows a constant; lambdas are KtFunction too, so their declared parameters count, while
      // an implicit it has no declared parameter to find.
      while (scope != null && !(scope instanceof KtClassOrObject)) {
        switch (scope) {
          case final KtFunction function -> {
            for (final KtParameter parameter : function.getValueParameters()) {
              if (text.equals(parameter.getName())) {
                return true;
              }
            }
          }
          case final KtBlockExpression block -> {
            for (final KtExpression statement : block.getStatements()) {
              // Statements from the one containing the name onward are ignored, so a later
              // property in the same block, or the property whose initializer holds the name, does
              // not shadow it.
              if (statement == child) {
                break;
              }
              if (statement instanceof final KtProperty property && text.equals(property.getName())) {
                return true;
              }
            }
          }
          default -> {
          }
        }
        // child tracks which statement of the next enclosing block contains the name.
        child = scope;
        scope = scope.getParent();
      }
      return false;
    }

    /** True when the name resolves to a Kotlin {@code const} property or a static final Java field with a constant value. */
    private static boolean isConstantReference(final KtNameReferenceExpression name) {
      for (final PsiElement target : KotlinTargets.of(name)) {
        // For Kotlin only the const modifier is checked; a Java static final field must also have
        // a computable constant value, so one initialized by a method call does not qualify.
        if ((target instanceof final KtProperty property && property.hasModifier(KtTokens.CONST_KEYWORD))
            || (target instanceof final PsiField field && field.hasModifierProperty(PsiModifier.STATIC)
            && field.hasModifierProperty(PsiModifier.FINAL)
            && field.computeConstantValue() != null)) {
          return true;
        }
      }
      return false;
    }
  }
}
