/*
 * Decides whether Kotlin declarations and classes are tests, and counts their tests and
 * assertions. A declaration with a Java PSI counterpart from KotlinGraph is judged by
 * JUnitElements. Any other declaration falls back to annotations resolved through KotlinTargets,
 * or to a naming rule inside a JUnit test case class. Counting walks a body with a recursive
 * visitor that stops at nested classes. It first screens call names through TestCalls and then
 * resolves the call target. All members are static and keep no state between calls.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstructor;
import org.jetbrains.kotlin.psi.KtConstructorCalleeExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtSimpleNameExpression;

import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.TestCalls;

final class KotlinTests {
    private KotlinTests() {
    }

    /**
     * Init rows never count. The cast to KtNamedFunction holds only because it follows a
     * successful KotlinHiddenFunctions.isHidden check. Without a test annotation, a function named
     * testAdd still qualifies when it has an owner and is neither private nor protected. It must
     * also not sit in a value or inline class, must pass KotlinCounts.isCommand, and its owner
     * must be a JUnit test case.
     */
    static boolean isTestMethod(@NotNull KtDeclaration method) {
        if (KotlinRows.isInitRow(method)) return false;
        @Nullable
        var javaMethod = KotlinGraph.methodOf(method);
        if (javaMethod != null)
            return JUnitElements.isTestMethod(javaMethod);
        if (!KotlinHiddenFunctions.isHidden(method)) return false;
        KtNamedFunction function = (KtNamedFunction) method;
        if (hasTestAnnotation(function)) return true;
        @Nullable
        KtClassOrObject owner = KotlinHiddenFunctions.ownerOf(function);
        String name = function.getName();
        return owner != null && name != null && name.startsWith("test")
                && !function.hasModifier(KtTokens.PRIVATE_KEYWORD)
                && !function.hasModifier(KtTokens.PROTECTED_KEYWORD)
                && !isOfValueClass(function)
                && KotlinCounts.isCommand(function)
                && isJUnitTestCase(owner);
    }

    /**
     * A class is a test case through the JUnit rules, or when KotlinSpecs reports at least one
     * test in it.
     */
    static boolean isTestCase(@NotNull KtClassOrObject aClass) {
        return isJUnitTestCase(aClass) || KotlinSpecs.of(aClass).tests() > 0;
    }

    /**
     * A class with no entry in the file's KotlinGraph nodes is never a test case. Nested classes
     * are excluded here, so only top-level holders qualify.
     */
    private static boolean isJUnitTestCase(@NotNull KtClassOrObject aClass) {
        @Nullable var node = KotlinGraph.nodes(aClass.getContainingKtFile()).get(aClass);
        return node != null && !JUnitElements.isNested(node) && (JUnitElements.isTestCase(node)
                || hasHiddenTests(aClass, node));
    }

    /**
     * Only direct member declarations are checked, not deeper levels. nodes.get can yield null for
     * an inner class, and that null is passed to JUnitElements.isNested as is.
     */
    static @NotNull List<KtClassOrObject> nestedClasses(@NotNull KtClassOrObject aClass) {
        List<KtClassOrObject> nested = new ArrayList<>();
        Map<PsiElement, PsiClass> nodes = KotlinGraph.nodes(aClass.getContainingKtFile());
        for (KtDeclaration declaration : aClass.getDeclarations())
            if (declaration instanceof KtClassOrObject inner && JUnitElements.isNested(nodes.get(inner)))
                nested.add(inner);
        return nested;
    }

    /**
     * Interfaces, enums and annotation types never qualify. The superclass chain is searched for
     * test-annotated hidden functions, but only in classes whose navigation element is Kotlin. The
     * visited set ends the loop if the chain repeats a class. If no match is found, the search
     * recurses into nested inner classes.
     */
    private static boolean hasHiddenTests(KtClassOrObject aClass, PsiClass node) {
        if (node.isInterface() || node.isEnum() || node.isAnnotationType()) return false;
        for (Set<PsiClass> visited = new HashSet<>(); node != null && visited.add(node);
             node = node.getSuperClass())
            if (node.getNavigationElement() instanceof KtClassOrObject kotlin)
                for (KtNamedFunction function : KotlinHiddenFunctions.declaredIn(kotlin))
                    if (hasTestAnnotation(function)) return true;
        Map<PsiElement, PsiClass> nodes = KotlinGraph.nodes(aClass.getContainingKtFile());
        for (KtDeclaration declaration : aClass.getDeclarations())
            if (declaration instanceof KtClassOrObject inner && JUnitElements.isNested(nodes.get(inner))
                    && hasHiddenTests(inner, nodes.get(inner))) return true;
        return false;
    }

    private static boolean hasTestAnnotation(KtNamedFunction function) {
        return hasAnnotation(function, JUnitElements::isTestAnnotation);
    }

    /**
     * Functions of value or inline classes never match. Each annotation's constructor reference
     * may resolve to several targets, and one accepted qualified name is enough. Entries without a
     * callee or reference are skipped.
     */
    private static boolean hasAnnotation(KtNamedFunction function, Predicate<String> accepted) {
        if (isOfValueClass(function)) return false;
        for (KtAnnotationEntry entry : function.getAnnotationEntries()) {
            @Nullable KtConstructorCalleeExpression callee = entry.getCalleeExpression();
            @Nullable KtSimpleNameExpression name = callee == null ? null : callee.getConstructorReferenceExpression();
            if (name == null) continue;
            for (PsiElement target : KotlinTargets.of(name))
                if (accepted.test(qualifiedName(target))) return true;
        }
        return false;
    }

    /**
     * A reference that resolves to a constructor, Java or Kotlin, yields its class's name. This
     * way an annotation resolved to its constructor still matches by class name. Other targets
     * give null.
     */
    private static @Nullable String qualifiedName(PsiElement target) {
        return switch (target) {
            case PsiClass aClass -> aClass.getQualifiedName();
            case PsiMethod method when method.getContainingClass() != null
                    -> method.getContainingClass().getQualifiedName();
            case KtClassOrObject aClass -> fqName(aClass);
            case KtConstructor<?> constructor -> fqName(constructor.getContainingClassOrObject());
            default -> null;
        };
    }

    private static @Nullable String fqName(@Nullable KtClassOrObject aClass) {
        FqName name = aClass == null ? null : aClass.getFqName();
        return name == null ? null : name.asString();
    }

    private static boolean isOfValueClass(KtNamedFunction function) {
        KtClassOrObject owner = KotlinHiddenFunctions.ownerOf(function);
        return owner != null && (owner.hasModifier(KtTokens.VALUE_KEYWORD)
                || owner.hasModifier(KtTokens.INLINE_KEYWORD));
    }

    /**
     * Non-tests count 0 and ordinary tests count 1. A factory counts its dynamic-test calls but
     * never less than 1: three such calls give 3, and none gives 1.
     */
    static int testCount(@NotNull KtDeclaration method) {
        if (!isTestMethod(method)) return 0;
        if (!isTestFactory(method)) return 1;
        return Math.max(1, countCalls(KotlinCode.of(method)::accept, KotlinTests::isDynamicTest));
    }

    /**
     * With a Java counterpart the annotation is checked by its fixed qualified name. Otherwise
     * only named functions are checked, through the JUnit factory-annotation predicate.
     */
    private static boolean isTestFactory(KtDeclaration method) {
        @Nullable var javaMethod = KotlinGraph.methodOf(method);
        if (javaMethod != null) return javaMethod.hasAnnotation("org.junit.jupiter.api.TestFactory");
        return method instanceof KtNamedFunction function
                && hasAnnotation(function, JUnitElements::isTestFactoryAnnotation);
    }

    static int assertions(@NotNull KtDeclaration method) {
        return countCalls(KotlinCode.of(method)::accept, KotlinTests::isAssertion);
    }

    /**
     * Same count as assertions, but for any element rather than a declaration's body from
     * KotlinCode.
     */
    static int assertionsIn(@NotNull PsiElement code) {
        return countCalls(code::accept, KotlinTests::isAssertion);
    }

    // Counts matching expressions, without descending into nested classes or objects.
    private static int countCalls(Consumer<PsiElementVisitor> code, Predicate<KtExpression> counted) {
        // A one-slot array lets the anonymous visitor increment a count that the enclosing method
        // then returns.
        int[] count = new int[1];
        code.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // Returning without calling super skips the whole subtree. If the root itself is a
                // class or object, the count is 0.
                if (element instanceof KtClassOrObject) return;
                if (element instanceof KtExpression expression && counted.test(expression)) count[0]++;
                super.visitElement(element);
            }
        });
        return count[0];
    }

    /**
     * Two shapes are recognised: a call with a plain-name callee, and an infix call such as a foo
     * b, whose operator token is an identifier. A name on the known list counts at once. A name
     * that only may be an assertion counts only if its resolved target is an assertion method.
     */
    private static boolean isAssertion(KtExpression expression) {
        @Nullable KtSimpleNameExpression name = switch (expression) {
            case KtCallExpression call when call.getCalleeExpression() instanceof KtSimpleNameExpression callee -> callee;
            case KtBinaryExpression binary
                    when binary.getOperationToken() == KtTokens.IDENTIFIER -> binary.getOperationReference();
            default -> null;
        };
        if (name == null) return false;
        String referenced = name.getReferencedName();
        return TestCalls.isAssertionName(referenced)
                || (TestCalls.mayBeAssertion(referenced) && calls(expression, TestCalls::isAssertionMethod));
    }

    private static boolean isDynamicTest(KtExpression expression) {
        return expression instanceof KtCallExpression call
                && call.getCalleeExpression() instanceof KtSimpleNameExpression callee
                && TestCalls.mayBeDynamicTest(callee.getReferencedName())
                && calls(call, TestCalls::isDynamicTestMethod);
    }

    /**
     * Every resolved target is tried. Java methods are named through TestCalls.qualifiedName and
     * Kotlin functions by their fully qualified name. Other targets, or targets without a name,
     * are ignored.
     */
    private static boolean calls(KtExpression call, Predicate<String> accepted) {
        for (PsiElement target : KotlinTargets.called(call)) {
            String name = switch (target) {
                case PsiMethod method -> TestCalls.qualifiedName(method);
                case KtNamedFunction function -> fqName(function);
                default -> null;
            };
            if (name != null && accepted.test(name)) return true;
        }
        return false;
    }

    private static @Nullable String fqName(KtNamedFunction function) {
        FqName name = function.getFqName();
        return name == null ? null : name.asString();
    }
}
