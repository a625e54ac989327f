/*
 * Computes Halstead counts for a Kotlin method or class by walking its PSI tree once with a
 * recursive visitor. The visitor prunes comments, annotations, type references and any element a
 * caller-supplied predicate rejects. Operators are collected as distinct objects (keyword or
 * symbol text, call targets, or two sentinel objects), and operands as distinct strings of code
 * text without layout, each alongside a running total. ofMethod and ofClass differ only in the
 * root they walk and what they skip; both read the totals into an immutable Counts, which derives
 * the Halstead measures.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiVariable;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtKeywordToken;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtConstructorDelegationCall;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDeclarationWithBody;
import org.jetbrains.kotlin.psi.KtDestructuringDeclaration;
import org.jetbrains.kotlin.psi.KtDestructuringDeclarationEntry;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtFunctionLiteral;
import org.jetbrains.kotlin.psi.KtInstanceExpressionWithLabel;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtOperationReferenceExpression;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtPrefixExpression;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtSafeQualifiedExpression;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry;
import org.jetbrains.kotlin.psi.KtTypeReference;
import org.jetbrains.kotlin.psi.KtValueArgument;
import org.jetbrains.kotlin.psi.KtValueArgumentName;

import stau.metro.metrics.psi.CodeText;

/**
 * Computes Halstead's complexity measures directly from Kotlin PSI.
 */
@SuppressWarnings("UnstableApiUsage")
final class KotlinHalstead {
    /**
     * Identity sentinels: every object creation counts as one shared distinct operator, and every
     * spread argument as another, whatever the target; as plain Objects they never equal a string
     * operator such as "*".
     */
    private static final Object CREATION = new Object();
    private static final Object SPREAD = new Object();

    private KotlinHalstead() {
    }

    /**
     * Immutable Halstead counts, and the measures derived from them
     */
    record Counts(int operators,
                  int distinctOperators,
                  int operands,
                  int distinctOperands) {
        int length() {
            return operators + operands;
        }

        int vocabulary() {
            return distinctOperators + distinctOperands;
        }

        /**
         * With no distinct operands the ratio below would divide by zero, so difficulty is 0.
         * Otherwise it is (n1/2)*(N2/n2): 4 distinct operators and 6 operands over 3 distinct
         * operands give 2*2 = 4.
         */
        double difficulty() {
            if (distinctOperands == 0) {
                return 0;
            }
            return (distinctOperators / 2.0) * ((double) operands / distinctOperands);
        }

        double volume() {
            var vocabulary = vocabulary();
            if (vocabulary == 0) {
                return 0;
            }
            // Length times log2 of vocabulary: length 10 and vocabulary 8 give 10*3 = 30. A
            // vocabulary of 0 returns 0 because log(0) is negative infinity, and a vocabulary of 1
            // also yields 0.
            return length() * StrictMath.log(vocabulary) / StrictMath.log(2);
        }

        double effort() {
            return difficulty() * volume();
        }

        double bugs() {
            // Effort 27000 gives 27000^(2/3) = 900, and 900/3000 = 0.3.
            return StrictMath.pow(effort(), 2.0 / 3.0) / 3000.0;
        }
    }


    /**
     * Halstead counts for one method, excluding what its code skips
     *
     * @param method the method declaration
     * @return its counts
     */
    static @NotNull Counts ofMethod(@NotNull KtDeclaration method) {
        // The walk starts from what KotlinCode.of returns for the declaration, and prunes every
        // element its skips method accepts.
        var code = KotlinCode.of(method);
        var walk = new Walk(code::skips);
        code.accept(walk);
        return walk.counts();
    }

    /**
     * Halstead counts for everything in a class, excluding inner classes
     *
     * @param aClass the class or object declaration
     * @return its counts
     */
    static @NotNull Counts ofClass(@NotNull KtClassOrObject aClass) {
        // Inner classes become the skip set, so the walker stops at each one and counts nothing
        // inside it.
        Predicate<PsiElement> skipped = Set.copyOf(KotlinRows.innerClassesWithRow(aClass))::contains;
        var walk = new Walk(skipped);
        aClass.accept(walk);
        return walk.counts();
    }


    /**
     * Single-use accumulator: counts() reflects only what has been visited, so it must be read
     * after accept returns.
     */
    private static final class Walk extends PsiRecursiveElementWalkingVisitor {
        private final Predicate<PsiElement> skipped;
        private final KotlinExpressions.Constants constants = new KotlinExpressions.Constants();

        /**
         * Holds mixed kinds (strings, resolved targets, sentinels), so distinctness follows each
         * object's equals.
         */
        private final Set<Object> operators = new HashSet<>();
        private int operatorCount = 0;

        private final Set<String> operands = new HashSet<>();
        private int operandCount = 0;


        private Walk(Predicate<PsiElement> skipped) {
            this.skipped = skipped;
        }

        private Counts counts() {
            return new Counts(operatorCount, operators.size(), operandCount, operands.size());
        }


        @Override
        public void visitElement(@NotNull PsiElement element) {
            // Returning without calling super.visitElement prunes the whole subtree, so nothing
            // inside these elements is counted.
            if (element instanceof PsiComment
                    || element instanceof KtAnnotationEntry
                    || element instanceof KtTypeReference
                    || skipped.test(element)) {
                return;
            }


            // a constant expression counts as a single operand
            if (element instanceof KtConstantExpression
                    || (element instanceof KtBinaryExpression
                    || element instanceof KtPrefixExpression)
                    && constants.isConstant((KtExpression) element)) {
                addOperand(CodeText.withoutLayout(element));
                return;
            }
            // A string template is an operand, but the walk continues into it, so names inside
            // `${x}` are counted as well.
            if (element instanceof KtStringTemplateExpression) {
                addOperand(CodeText.withoutLayout(element));
            }

            // non-element leaf keyword
            if (element.getFirstChild() == null
                    && element.getNode().getElementType() instanceof KtKeywordToken
                    // operation reference
                    && !(element.getParent() instanceof KtOperationReferenceExpression)) {
                addOperator(element.getText());
            }

            if (element instanceof KtOperationReferenceExpression operation) {
              // An identifier operation is an infix call such as `a to b`, so it counts by the
              // call target of the enclosing expression rather than by its text.
              if (operation.getReferencedNameElementType() == KtTokens.IDENTIFIER) {
                addCall(operation.getParent());
              } else {
                addOperator(operation.getText());
              }
            } else if (element instanceof KtNameReferenceExpression name) {
                addOperandIfValue(name);
            }

            // Only the safe-call `?.` counts as an operator; a plain `.` never does.
            if (element instanceof KtSafeQualifiedExpression) {
                addOperator("?.");
            } else if (element instanceof KtValueArgument argument
                    && argument.getSpreadElement() != null) {
                addOperator(SPREAD);
            }


            addDeclaredValue(element);

            if (element instanceof KtCallExpression
                    || isConstructorCall(element)) {
                addCall(element);
            }

            super.visitElement(element);
        }

        /**
         * Covers `this(...)` or `super(...)` delegation and supertype constructor calls, but not
         * the supertype entries of an object expression.
         */
        private static boolean isConstructorCall(PsiElement element) {
            return (element instanceof KtConstructorDelegationCall
                    || element instanceof KtSuperTypeCallEntry)
                    && KotlinCalls.isCall(element)
                    && !KotlinCalls.isOfObjectExpression(element);
        }

        /**
         * A declaration with an initializer introduces a value, so it is
         * also a use of `=` and the declared name. An expression body
         * counts as a use of `=`.
         */
        private void addDeclaredValue(PsiElement element) {
            // `val x = 1` or a parameter with a default adds one `=` and the operand `x`;
            // declarations without an initializer add nothing here.
            if (element instanceof KtProperty property
                    && property.hasInitializer()
                    || element instanceof KtParameter parameter
                    && parameter.hasDefaultValue()) {
                addOperator("=");
                var declaration = (KtDeclaration) element;
                addName(declaration.getName());
            } else if (element instanceof KtDestructuringDeclaration destructuring
                    && destructuring.hasInitializer()) {
                addOperator("=");
                // `val (a, b) = pair` adds a single `=` and operands a and b; an entry whose name
                // is null is dropped by addName.
                for (var entry : destructuring.getEntries()) {
                    addName(entry.getName());
                }
            } else if (element instanceof KtDeclarationWithBody function
                    && !(element instanceof KtFunctionLiteral)) {
                if (function.hasBody() && !function.hasBlockBody()) {
                    addOperator("=");
                }
            }
        }

        private void addCall(PsiElement call) {
            var targets = KotlinTargets.called(call);
            // A call with no resolved target adds no operator at all. Otherwise every object
            // creation collapses into CREATION, and other calls use their first target, so each
            // distinct callee becomes a distinct operator.
            if (!targets.isEmpty()) {
                addOperator(call instanceof KtCallExpression
                        && KotlinTargets.createsObject(call)
                        ? CREATION
                        : targets.getFirst());
            }
        }

        private void addOperandIfValue(KtNameReferenceExpression name) {
            var parent = name.getParent();

            // operands inside other call types are either excluded or counted
            // by the call itself
            if ((parent instanceof KtCallExpression call && call.getCalleeExpression() == name)
                    || parent instanceof KtValueArgumentName
                    || parent instanceof KtInstanceExpressionWithLabel
                    || parent instanceof KtCallableReferenceExpression reference && reference.getCallableReference() == name) {
                return;
            }

            // For the selector `b` in `a.b`, the operand text is the whole qualified expression.
            boolean selector = parent instanceof KtQualifiedExpression qualified && qualified.getSelectorExpression() == name;
            // a.b.c
            var operand = selector ? parent : name;
            // In `a.b.c` over properties, only `c` yields an operand, "a.b.c": `a.b` is the
            // receiver of value `c`, and `a` is the receiver of value `b`, so both are skipped.
            if (isReceiverOfValue(operand)) {
                return;
            }

            // An unqualified name that the constants helper reports as local counts by its own
            // text, without checking what it resolves to.
            if (!selector && KotlinExpressions.Constants.isLocal(name)) {
                addOperand(CodeText.withoutLayout(name));
                return;
            }

            if (isValue(name)) {
                addOperand(CodeText.withoutLayout(operand));
            }
        }

        // a.b.c
        private static boolean isReceiverOfValue(PsiElement expression) {
            return expression.getParent() instanceof KtQualifiedExpression qualified
                    && qualified.getReceiverExpression() == expression
                    && qualified.getSelectorExpression() instanceof KtNameReferenceExpression next
                    && isValue(next);
        }

        /**
         * True if any resolved target is value-like. The implicit `it` resolves to its lambda, so
         * that target counts only when the referenced name is "it".
         */
        private static boolean isValue(KtNameReferenceExpression name) {
            for (var target : KotlinTargets.of(name)) {
                if (target instanceof KtProperty
                        || target instanceof KtParameter
                        || target instanceof KtDestructuringDeclarationEntry
                        || target instanceof KtEnumEntry
                        || target instanceof PsiVariable
                        || target instanceof PsiMethod
                        // the implicit `it`
                        || target instanceof KtFunctionLiteral
                        && "it".equals(name.getReferencedName())) {
                    return true;
                }
            }
            return false;
        }


        private void addName(@Nullable String name) {
            if (name != null) {
                addOperand(name);
            }
        }

        /**
         * The total counts every occurrence, while the set keeps only distinct operators.
         */
        private void addOperator(Object operator) {
            operatorCount++;
            operators.add(operator);
        }

        private void addOperand(String operand) {
            operandCount++;
            operands.add(operand);
        }
    }
}
