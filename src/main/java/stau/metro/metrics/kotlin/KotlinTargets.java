/*
 * Resolves Kotlin PSI elements to their declarations. of gathers the distinct targets of an
 * element's KtReference references. called resolves a call's callee or operator part and keeps
 * only functions, constructors, classes and methods; for a KtCallExpression whose part gives
 * nothing callable, it falls back to the whole call. createsObject uses called to recognize
 * constructor calls, and canHaveReferences is a cheap kind test for elements worth passing to of.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.idea.references.KtReference;
import org.jetbrains.kotlin.psi.KtArrayAccessExpression;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression;
import org.jetbrains.kotlin.psi.KtConstructor;
import org.jetbrains.kotlin.psi.KtConstructorDelegationCall;
import org.jetbrains.kotlin.psi.KtDestructuringDeclarationEntry;
import org.jetbrains.kotlin.psi.KtForExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtPropertyDelegate;
import org.jetbrains.kotlin.psi.KtReferenceExpression;
import org.jetbrains.kotlin.psi.KtSimpleNameExpression;
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry;
import org.jetbrains.kotlin.psi.KtValueArgument;

/**
 * Targets of a Kotlin element, resolved through its Kotlin references.
 */
final class KotlinTargets {

    private KotlinTargets() {
    }

    /**
     * Whether {@link #of} could find anything: the element is of a kind
     * that can hold Kotlin references.
     */
    static boolean canHaveReferences(@NotNull PsiElement element) {
        return element instanceof KtReferenceExpression
                || element instanceof KtSimpleNameExpression
                || element instanceof KtCallExpression
                || element instanceof KtForExpression
                || element instanceof KtPropertyDelegate
                || element instanceof KtDestructuringDeclarationEntry
                || element instanceof KtArrayAccessExpression
                || element instanceof KtCollectionLiteralExpression
                || element instanceof KtValueArgument;
    }

    static @NotNull List<PsiElement> of(@NotNull PsiElement element) {
        // checkCanceled throws ProcessCanceledException when the running operation is cancelled,
        // so long scans over many elements stop promptly.
        ProgressManager.checkCanceled();
        // LinkedHashSet drops a target reached through more than one reference and keeps the order
        // in which targets were first resolved.
        var targets = new LinkedHashSet<PsiElement>();
        for (var reference : element.getReferences()) {
            // References that are not KtReference are ignored, so only Kotlin resolution
            // contributes.
            if (reference instanceof KtReference kotlin) {
                // Every multiResolve result with an element is kept, so an ambiguous reference can
                // yield several targets.
                for (var result : kotlin.multiResolve(false)) {
                    if (result.getElement() != null) {
                        targets.add(result.getElement());
                    }
                }
            }
        }
        // A new mutable list is returned, which callable relies on when it removes entries in
        // place.
        return new ArrayList<>(targets);
    }

    static @NotNull List<PsiElement> called(
            @NotNull PsiElement call) {
        var name = nameOf(call);
        // Calls with no name part start from an empty list.
        var called = name == null
                ? new ArrayList<PsiElement>() : callable(of(name));
        // The fallback applies only to KtCallExpression, whose own references are tried when its
        // callee resolves to nothing callable.
        if (called.isEmpty() && call instanceof KtCallExpression) {
            return callable(of(call));
        }
        return called;
    }

    /**
     * True when any callable target is a Kotlin constructor, a Kotlin or Java class, or a Java
     * constructor, as when Foo() resolves to class Foo.
     */
    static boolean createsObject(@NotNull PsiElement call) {
        for (var target : called(call)) {
            if (target instanceof KtConstructor
                    || target instanceof KtClassOrObject
                    || target instanceof PsiClass
                    || target instanceof PsiMethod method
                    && method.isConstructor()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a binary expression the operator reference is used, so a + b resolves to its plus
     * function; for a supertype call entry, the constructor reference inside its type is used.
     */
    private static @Nullable PsiElement nameOf(PsiElement call) {
        return switch (call) {
            case KtCallExpression expression ->
                    expression.getCalleeExpression();
            case KtBinaryExpression binary ->
                    binary.getOperationReference();
            case KtConstructorDelegationCall delegation ->
                    delegation.getCalleeExpression();
            case KtSuperTypeCallEntry entry ->
                    entry.getCalleeExpression()
                            .getConstructorReferenceExpression();
            default -> null;
        };
    }

    /**
     * Removes entries from the given list in place and returns it. Kept: Kotlin functions and
     * constructors, Kotlin classes other than object declarations, and Java methods and classes.
     * Anything else, such as a property, is dropped.
     */
    private static List<PsiElement> callable(
            List<PsiElement> targets) {
        targets.removeIf(target ->
                !(target instanceof KtNamedFunction)
                        && !(target instanceof KtConstructor)
                        && !(target instanceof KtClassOrObject
                        && !(target instanceof KtObjectDeclaration))
                        && !(target instanceof PsiMethod)
                        && !(target instanceof PsiClass));
        return targets;
    }

}
