/*
 * Computes size, statement and structure metrics for Kotlin operations and classes over their PSI
 * trees. Statement counts come from one KotlinControlFlow pass over KotlinCode.of(method). Element
 * counts use the private count helper, which walks that code and drops any subtree the code skips
 * before testing a predicate. Return points and command/query classification both rely on
 * hasNoValue, so changing it moves both metrics. Each walk keeps its tally in a one-element array
 * so the anonymous visitor can update a captured local.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.KtNodeTypes;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtAnonymousInitializer;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBinaryExpressionWithTypeRHS;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtBreakExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtCallableDeclaration;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtClassLiteralExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtContinueExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDeclarationWithBody;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtIsExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtLoopExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtReturnExpression;
import org.jetbrains.kotlin.psi.KtSecondaryConstructor;
import org.jetbrains.kotlin.psi.KtTypeReference;

/**
 * Size and statement metrics of Kotlin operations and classes.
 */
final class KotlinCounts {

  private KotlinCounts() {
  }

  /**
   * Statements of {@code method}.
   */
  static int statements(@NotNull KtDeclaration method) {
    // Statements, executable statements and control statements all read the same
    // KotlinControlFlow.counts result, but each accessor computes that pass again.
    return KotlinControlFlow.counts(KotlinCode.of(method)).statements();
  }

  /**
   * Executable statements of {@code method}.
   */
  static int executableStatements(@NotNull KtDeclaration method) {
    return KotlinControlFlow.counts(KotlinCode.of(method)).executable();
  }

  /**
   * Control statements of {@code method}.
   */
  static int controlStatements(@NotNull KtDeclaration method) {
    return KotlinControlFlow.counts(KotlinCode.of(method)).controls();
  }

  /** {@code break} and {@code continue} statements. */
  static int branchStatements(@NotNull KtDeclaration method) {
    return count(method, element -> element instanceof KtBreakExpression
        || element instanceof KtContinueExpression);
  }

  /** Loops. */
  static int loops(@NotNull KtDeclaration method) {
    return count(method, element -> element instanceof KtLoopExpression);
  }

  /**
   * Comparisons to {@code null}.
   */
  static int nullChecks(@NotNull KtDeclaration method) {
    // Both equality (==, !=) and identity (===, !==) operators qualify, and null may be on either
    // side: x == null and null !== x each add one, while x == y adds none.
    return count(method,
        element -> element instanceof KtBinaryExpression binary && isEquality(binary)
            && (isNull(binary.getLeft()) || isNull(binary.getRight())));
  }

  /** Type tests and casts: {@code is}, {@code as} and {@code as?}. */
  static int typeCasts(@NotNull KtDeclaration method) {
    // Negated tests (!is) are also KtIsExpression nodes, so they count. A type-RHS binary counts
    // only when its operator is as or as?, and other operators of that node type are left out.
    return count(method,
        element -> element instanceof KtIsExpression
            || (element instanceof KtBinaryExpressionWithTypeRHS cast
                && (cast.getOperationReference().getReferencedNameElementType()
                    == KtTokens.AS_KEYWORD
                    || cast.getOperationReference().getReferencedNameElementType()
                    == KtTokens.AS_SAFE)));
  }

  /**
   * Distinct exception types caught.
   */
  static int exceptionsCaught(@NotNull KtDeclaration method) {
    // Distinctness is by the text KotlinKeys.typeText returns. Two catches of IOException and one
    // of Exception give 2.
    var types = new HashSet<String>();
    var code = KotlinCode.of(method);
    code.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Returning before super.visitElement prunes the whole subtree, so catches inside skipped
        // code are never seen.
        if (code.skips(element)) {
          return;
        }
        // A catch clause with no parameter, or a parameter with no type reference, adds nothing to
        // the set.
        if (element instanceof KtCatchClause clause && clause.getCatchParameter() != null) {
          KtTypeReference type = clause.getCatchParameter().getTypeReference();
          if (type != null) {
            types.add(KotlinKeys.typeText(type));
          }
        }
        super.visitElement(element);
      }
    });
    return types.size();
  }

  /** Calls to {@code assert}. */
  static int asserts(@NotNull KtDeclaration method) {
    return count(method, element -> {
      if (element instanceof KtCallExpression call) {
        KtExpression callee = call.getCalleeExpression();
        // Only a callee that is a plain name reference spelled exactly assert matches. Any other
        // callee form is never counted.
        if (callee instanceof KtNameReferenceExpression name
            && name.getReferencedName().equals("assert")) {
          PsiElement parent = call.getParent();
          // A receiver call — x.assert(...) — is another function, not ours.
          if (!(parent instanceof KtQualifiedExpression qualified)
              || qualified.getSelectorExpression() != call) {
            // A bare assert(...) counts, and so does one used as the receiver of a qualified
            // expression, such as assert(x).let {}. Only the selector position is excluded.
            return true;
          }
        }
      }
      return false;
    });
  }

  /**
   * Exception classes listed in {@code @Throws} annotations. A class is judged by its primary
   * constructor.
   */
  static int exceptionsThrown(@NotNull KtDeclaration method) {
    // For a class only the primary constructor's annotations are read. A class without a primary
    // constructor gets 0, and @Throws on the class itself is ignored.
    KtDeclaration owner = method instanceof KtClassOrObject aClass
        ? aClass.getPrimaryConstructor()
        : method;
    if (owner == null) {
      return 0;
    }
    int[] count = {0};
    for (KtAnnotationEntry entry : owner.getAnnotationEntries()) {
      // Matching is by short name only, so @Throws and @kotlin.Throws both qualify. The null check
      // keeps an annotation without a short name from throwing.
      if (!"Throws".equals(entry.getShortName() == null ? null
          : entry.getShortName().asString())) {
        continue;
      }
      // Every class literal anywhere inside the annotation counts, duplicates included.
      // @Throws(IOException::class, TimeoutException::class) adds 2.
      entry.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          if (element instanceof KtClassLiteralExpression) {
            count[0]++;
          }
          super.visitElement(element);
        }
      });
    }
    return count[0];
  }

  /**
   * Parameters: the value parameters plus a receiver, context parameters and context receivers.
   * For a class, the primary constructor parameters.
   */
  static int parameters(@NotNull KtDeclaration method) {
    if (method instanceof KtClassOrObject aClass) {
      return aClass.getPrimaryConstructorParameters().size();
    }
    // Any declaration that is not a class must be a KtDeclarationWithBody, or this cast throws
    // ClassCastException.
    int values = ((KtDeclarationWithBody) method).getValueParameters().size();
    if (method instanceof KtCallableDeclaration function) {
      // For example, context(c: Ctx) fun String.f(a: Int, b: Int) gives 2 value parameters + 1
      // receiver + 1 context parameter = 4.
      return values
          + (function.getReceiverTypeReference() == null ? 0 : 1)
          + function.getContextParameters().size()
          + function.getContextReceivers().size();
    }
    return values;
  }

  /** Formal type parameters of a function. */
  static int typeParameters(@NotNull KtDeclaration method) {
    // Accessors, constructors and anything other than a named function give 0.
    return method instanceof KtNamedFunction function ? function.getTypeParameters().size() : 0;
  }

  /** Type parameters of a class or object. */
  static int classTypeParameters(@NotNull KtClassOrObject aClass) {
    return aClass.getTypeParameters().size();
  }

  /**
   * Return points: one per {@code return} that leaves this operation, one for an expression body,
   * and one for falling off the end of an operation without a value. For a class, the points of
   * its initialisation.
   */
  static int returnPoints(@NotNull KtDeclaration method) {
    if (method instanceof KtClassOrObject aClass) {
      return initializationReturnPoints(aClass);
    }
    // This cast needs the same precondition as in parameters. A missing body, as in an abstract
    // function, skips the first two steps.
    KtExpression body = ((KtDeclarationWithBody) method).getBodyExpression();
    int points = 0;
    if (body != null) {
      // An expression body hands back its value when evaluation ends, so it counts as one exit of
      // its own.
      if (!(body instanceof KtBlockExpression)) {
        points++;
      }
      points += returns(method, body);
    }
    // The fall-off point is added for a no-value operation whose body is absent, is an expression,
    // or is a block that may complete normally. fun f() { if (a) return; g() } gives 1 return + 1
    // fall-off = 2, and abstract fun f() gives 1.
    if (hasNoValue(method)
        && (!(body instanceof KtBlockExpression block)
        || KotlinControlFlow.blockMayCompleteNormally(block))) {
      points++;
    }
    return points;
  }

  /**
   * Returns in the class's code, plus one if every {@code init} block may complete normally.
   */
  private static int initializationReturnPoints(KtClassOrObject aClass) {
    int points = 0;
    // The flag starts true, so a class with no init blocks still gets the one completion point.
    boolean completes = true;
    for (PsiElement root : KotlinCode.of(aClass).roots()) {
      // Returns are counted inside each root of the class's code, with the class as the boundary
      // used for labelled returns.
      points += returns(aClass, root);
      if (root instanceof KtAnonymousInitializer initializer
          && initializer.getBody() instanceof KtBlockExpression block) {
        // The &= keeps the flag false once any init block cannot complete normally.
        completes &= KotlinControlFlow.blockMayCompleteNormally(block);
      }
    }
    // For example, two init blocks that both complete and contain no returns give 1.
    return completes ? points + 1 : points;
  }

  /**
   * Statements of {@code aClass}; nested classes found in {@code rows} are left out.
   */
  static int statements(@NotNull KtClassOrObject aClass,
                        @NotNull Set<KtClassOrObject> rows) {
    // The class itself is never excluded. Nested classes that are not in rows stay in the count.
    return KotlinControlFlow.counts(
            aClass,
            element -> element != aClass
                && element instanceof KtClassOrObject
                && rows.contains(element))
        .statements();
  }

  /**
   * Statement counts of the class's methods that have a body.
   */
  @NotNull
  static List<Integer> operationSizes(@NotNull KtClassOrObject aClass) {
    var sizes = new ArrayList<Integer>();
    for (KtDeclaration method : KotlinRows.methodsOf(aClass)) {
      // Methods without a body are left out rather than recorded as 0, so the list can be shorter
      // than the method list.
      if (KotlinComputations.hasBody(method)) {
        sizes.add(statements(method));
      }
    }
    return sizes;
  }

  /**
   * Commands: methods returning nothing. Constructors are neither commands nor queries.
   */
  static int commands(@NotNull KtClassOrObject aClass) {
    int commands = 0;
    for (KtDeclaration method : KotlinRows.declaredMethodsOf(aClass)) {
      // Constructors and init rows are excluded from both commands and queries. Every other
      // declared method is exactly one of the two, so the two counts add up to that total.
      if (!isConstructor(method) && isCommand(method)) {
        commands++;
      }
    }
    return commands;
  }

  /** Queries: methods returning a value. */
  static int queries(@NotNull KtClassOrObject aClass) {
    int queries = 0;
    for (KtDeclaration method : KotlinRows.declaredMethodsOf(aClass)) {
      if (!isConstructor(method) && !isCommand(method)) {
        queries++;
      }
    }
    return queries;
  }

  /** Secondary constructors and {@code init} blocks. */
  private static boolean isConstructor(KtDeclaration method) {
    return method instanceof KtSecondaryConstructor || KotlinRows.isInitRow(method);
  }

  /**
   * Whether {@code method} returns nothing: no value, a declared {@code Unit} type, or an
   * expression body of type {@code Unit}.
   */
  static boolean isCommand(KtDeclaration method) {
    if (hasNoValue(method)) {
      return true;
    }
    if (method instanceof KtNamedFunction function) {
      KtTypeReference type = function.getTypeReference();
      if (type != null) {
        // A declared return type decides on its own: fun f(): Unit = g() is a command, and fun
        // f(): Int { ... } is not.
        return isUnit(KotlinKeys.typeText(type));
      }
      // With no declared type, a block body was already accepted by hasNoValue. So only an
      // expression body reaches the inferred-type check. Getters and other non-functions fall
      // through to false and count as queries.
      return function.hasBody() && !function.hasBlockBody() && KotlinTypes.returnsUnit(function);
    }
    return false;
  }

  /**
   * Counts the elements {@code counted} accepts in {@code method}, skipping what the code skips.
   */
  private static int count(KtDeclaration method, Predicate<PsiElement> counted) {
    int[] count = {0};
    var code = KotlinCode.of(method);
    code.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Skipped elements prune their whole subtree, because super.visitElement is not reached.
        if (code.skips(element)) {
          return;
        }
        if (counted.test(element)) {
          count[0]++;
        }
        super.visitElement(element);
      }
    });
    return count[0];
  }

  private static boolean isEquality(KtBinaryExpression binary) {
    Object token = binary.getOperationToken();
    return token == KtTokens.EQEQ || token == KtTokens.EXCLEQ
        || token == KtTokens.EQEQEQ || token == KtTokens.EXCLEQEQEQ;
  }

  /**
   * Whether {@code operand} is the {@code null} literal.
   */
  private static boolean isNull(@Nullable KtExpression operand) {
    // Only the bare literal matches. A parenthesised (null), or a constant that holds null, is not
    // a null check here.
    return operand instanceof KtConstantExpression constant
        && constant.getNode().getElementType() == KtNodeTypes.NULL;
  }

  /**
   * Counts {@code return} statements leaving {@code method} (nested functions and classes are
   * their own).
   */
  private static int returns(KtDeclaration method, PsiElement body) {
    int[] returns = {0};
    body.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Nested named functions and classes are pruned, so their returns belong to them. Lambdas
        // are still walked, and their returns are sorted by isReturnPoint.
        if (element instanceof KtNamedFunction || element instanceof KtClassOrObject) {
          return;
        }
        if (element instanceof KtReturnExpression ret && isReturnPoint(ret, method)) {
          returns[0]++;
        }
        super.visitElement(element);
      }
    });
    return returns[0];
  }

  /**
   * Whether {@code ret} leaves {@code method}: an unlabelled return, or a labelled one that is not
   * inside a lambda.
   */
  private static boolean isReturnPoint(KtReturnExpression ret, KtDeclaration method) {
    // An unlabelled return always counts, including one inside a lambda, where it leaves the
    // enclosing function.
    if (ret.getLabelName() == null) {
      return true;
    }
    // The climb stops at method. A labelled return inside any lambda on the way is treated as
    // leaving only that lambda: list.forEach { return@forEach } adds nothing, while return@f in
    // the function body adds one.
    for (PsiElement parent = ret.getParent(); parent != null && parent != method;
         parent = parent.getParent()) {
      if (parent instanceof KtLambdaExpression) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether {@code method} returns nothing — a secondary constructor, a setter, or a named
   * function with a block body or none and no return type or a {@code Unit} one.
   */
  private static boolean hasNoValue(KtDeclaration method) {
    return switch (method) {
      case KtSecondaryConstructor ignored -> true;
      // A getter is never a no-value operation.
      case KtPropertyAccessor accessor -> accessor.isSetter();
      case KtNamedFunction function -> {
        KtExpression body = function.getBodyExpression();
        KtTypeReference type = function.getTypeReference();
        // An expression-bodied function such as fun f() = g() is false here, which leaves
        // isCommand to consult its inferred type.
        yield (body == null || body instanceof KtBlockExpression)
            && (type == null || isUnit(KotlinKeys.typeText(type)));
      }
      default -> false;
    };
  }

  private static boolean isUnit(String type) {
    // Only these two spellings are recognised. Any other way of naming Unit is treated as a value
    // type.
    return type.equals("Unit") || type.equals("kotlin.Unit");
  }

}
