/*
 * Computes cognitive complexity over the code KotlinCode defines for a declaration. A visitor adds
 * one plus the nesting depth for each branching structure, and flat increments for else branches,
 * labeled jumps and runs of logical operators. A function that calls itself gets one more. Nesting
 * is recomputed per structure by climbing parents up to a boundary, so lambdas and local functions
 * deepen what they contain. The recursion check is a separate walk matching callee name and
 * argument count, ignoring member functions, constructors and accessors nested inside.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBreakExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtContinueExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtIfExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtLoopExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtSecondaryConstructor;
import org.jetbrains.kotlin.psi.KtThisExpression;
import org.jetbrains.kotlin.psi.KtWhenExpression;

/**
 * Cognitive complexity of a Kotlin declaration
 */
final class KotlinCognitiveComplexity {

    private KotlinCognitiveComplexity() {
    }

    static int calculate(@NotNull KtDeclaration declaration) {
        KotlinCode code = KotlinCode.of(declaration);
        ComplexityVisitor visitor = new ComplexityVisitor(code);
        code.accept(visitor);
        // E.g. `fun f(n: Int): Int = if (n > 0) f(n - 1) else 0` scores if 1, else 1, recursion 1:
        // total 3.
        return visitor.complexity + (declaration instanceof KtNamedFunction function && isRecursive(function) ? 1 : 0);
    }

    private static final class ComplexityVisitor extends PsiRecursiveElementWalkingVisitor {

        private final KotlinCode code;
        private int complexity = 0;

        ComplexityVisitor(KotlinCode code) {
            this.code = code;
        }

        private void structure(PsiElement element) {
            // E.g. a `for` directly inside an `if` in a function body scores 1 + 1 = 2.
            complexity += 1 + nesting(element);
        }

        /**
         * The number of enclosing nesting structures up to the code's boundary - control
         * flow structures and nested functions alike. An `if` does not nest the `else if`
         * chained to it.
         */
        private int nesting(PsiElement element) {
            int level = 0;
            PsiElement child = element;
            // Stopping before the boundary keeps the declaration itself, a function for instance,
            // from counting as a level for its own body, so an `if` directly in the body has
            // nesting 0.
            for (PsiElement parent = element.getParent(); parent != null && !code.isBoundary(parent); parent = parent.getParent()) {
                if (nests(parent, child)) {
                    level++;
                }
                child = parent;
            }
            return level;
        }

        private static boolean nests(PsiElement parent, PsiElement child) {
            return switch (parent) {
                // child is the element just below parent on the climb. For `if (a) ... else if (b)
                // { X }`, X gets a level from the inner `if` but none from the outer one, so it
                // sits as deep as a structure in the first branch.
                case KtIfExpression expression -> !(expression.getElse() instanceof KtIfExpression elseIf) || elseIf.getParent() != child;
                case KtLoopExpression ignored -> true;
                case KtWhenExpression ignored -> true;
                case KtCatchClause ignored -> true;
                case KtLambdaExpression ignored -> true;
                case KtNamedFunction ignored -> true;
                case KtSecondaryConstructor ignored -> true;
                case KtPropertyAccessor ignored -> true;
                default -> false;
            };
        }

        @Override
        public void visitElement(@NotNull PsiElement element) {
            if (code.skips(element)) {
                return;
            }
            switch (element) {
                case KtIfExpression expression -> {
                    // E.g. `if / else if / else` at depth 0 is 1 + 1 + 1 = 3: the chained `if`
                    // pays a flat 1, and only its final non-`if` else adds another.
                    complexity += KotlinControlFlow.isElseIf(expression) ? 1 : 1 + nesting(expression);
                    KtExpression elseBranch = expression.getElse();
                    if (elseBranch != null && !(elseBranch instanceof KtIfExpression)) {
                        complexity += 1; // else adds +1, but no nesting increment
                    }
                }
                case KtLoopExpression loop -> structure(loop);
                case KtWhenExpression expression -> structure(expression);
                case KtCatchClause clause -> structure(clause);
                // Plain break and continue add nothing; only labeled ones add 1.
                case KtBreakExpression jump -> complexity += jump.getLabelName() != null ? 1 : 0;
                case KtContinueExpression jump -> complexity += jump.getLabelName() != null ? 1 : 0;
                /*
                 * `a && b || c && d` is +3: +1 per run of the same operator, in source order
                 */
                case KtBinaryExpression expression -> {
                    // Only the topmost logical expression of a chain is scored, so inner ones
                    // reached later add nothing; a parenthesized group has a non-binary parent and
                    // is scored as its own chain.
                    if (isLogical(expression) && !(expression.getParent() instanceof KtBinaryExpression parent && isLogical(parent))) {
                        complexity += sequences(expression);
                    }
                }
                default -> {
                }
            }
            // Descends after scoring so structures inside conditions and branches are found;
            // skipped elements returned earlier.
            super.visitElement(element);
        }
    }

    private static boolean isLogical(KtBinaryExpression expression) {
        return KotlinCyclomaticComplexity.isLogical(expression);
    }

    private static int sequences(KtBinaryExpression top) {
        // Iterative in-order walk over left-nested logical operators, with no recursion. For `(a
        // && b) || (c && d)` it pops `&&` (1), `||` (2), then `&&` (3).
        Deque<KtBinaryExpression> pending = new ArrayDeque<>();
        int sequences = 0;
        IElementType previous = null;
        Object current = top;
        while (true) {
            // An operand that is not a logical binary ends the descent on that side.
            if (current instanceof KtBinaryExpression binary && isLogical(binary)) {
                pending.push(binary);
                current = binary.getLeft();
            } else if (pending.isEmpty()) {
                return sequences;
            } else {
                KtBinaryExpression popped = pending.pop();
                if (popped.getOperationToken() != previous) {
                    sequences++;
                    previous = popped.getOperationToken();
                }
                current = popped.getRight();
            }
        }
    }

    private static boolean isRecursive(KtNamedFunction function) {
        String name = function.getName();
        // An unnamed function cannot be matched by name, so it never counts as recursive.
        if (name == null) {
            return false;
        }
        boolean[] found = {false};
        function.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // Calls inside nested member functions, constructors or accessors are not the
                // function's own; local functions and lambdas are still searched.
                if (element != function && isFunctionOfAClass(element)) {
                    return;
                }
                if (element instanceof KtCallExpression call && isCallToItself(call, function, name)) {
                    found[0] = true;
                    // The first match is enough, so the walk ends there.
                    stopWalking();
                } else {
                    super.visitElement(element);
                }
            }
        });
        return found[0];
    }

    private static boolean isFunctionOfAClass(PsiElement element) {
        return element instanceof KtSecondaryConstructor
               || element instanceof KtPropertyAccessor
               || element instanceof KtNamedFunction && element.getParent() instanceof KtClassBody;
    }

    private static boolean isCallToItself(KtCallExpression call, KtNamedFunction function, String name) {
        // Matching is by the callee's simple name only; argument count then rules out overloads
        // with an incompatible arity.
        if (!(call.getCalleeExpression() instanceof KtNameReferenceExpression callee) || !name.equals(callee.getReferencedName())) {
            return false;
        }
        /*
         * Only plain calls and calls on an unlabeled `this.` count as calls to itself
         */
        if (call.getParent() instanceof KtQualifiedExpression qualified && qualified.getSelectorExpression() == call
            && (!(qualified instanceof KtDotQualifiedExpression) || !(qualified.getReceiverExpression() instanceof KtThisExpression self) || self.getLabelName() != null)) {
            return false;
        }
        return acceptsArguments(function, call.getValueArguments().size());
    }

    private static boolean acceptsArguments(KtNamedFunction function, int arguments) {
        // Only the number of arguments is compared. `fun f(a: Int, b: Int = 0)` accepts 1 or 2,
        // and `fun f(a: Int, vararg r: Int)` accepts 1 or more, ignoring parameters after the
        // vararg.
        int required = 0;
        int all = 0;
        for (KtParameter parameter : function.getValueParameters()) {
            if (parameter.isVarArg()) {
                return arguments >= required;
            }
            all++;
            if (!parameter.hasDefaultValue()) {
                required++;
            }
        }
        return arguments >= required && arguments <= all;
    }
}
