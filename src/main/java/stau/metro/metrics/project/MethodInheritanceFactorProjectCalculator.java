/*
 * Computes the Method Inheritance Factor for the project as two running totals, inherited methods
 * and available methods. The visitor counts each named, non-local class in the traversed Java
 * files, and processSupportFile counts the graph classes that a language support reports for other
 * files. For each class, count adds its declared methods plus every counted inherited method to
 * available, and adds the inherited ones alone to inherited. It takes instance methods from
 * mostDerivedInherited and static methods from a walk up the superclass chain. finish hands both
 * totals to the sink as numerator and denominator.
 */
package stau.metro.metrics.project;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.MethodSignatureUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedCount;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * Method Inheritance Factor (MIF): inherited instance methods plus inherited static methods, divided by the
 * methods available to classes (their own plus the inherited ones).
 *
 * <p>Only the most-derived inherited version of each signature is counted; methods from compiled classes
 * contribute nothing.
 */
class MethodInheritanceFactorProjectCalculator extends VisitingAccumulator {
    private final StagedCount inherited = staging.count();
    private final StagedCount available = staging.count();
    /**
     * Support graph classes already counted; the boolean from add gates count, so a class reported
     * for several files is counted once.
     */
    private final StagedSet<PsiClass> countedSupportClasses = staging.set();

    public MethodInheritanceFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaWalkingVisitor() {
            @Override
            public void visitClass(@NotNull PsiClass aClass) {
                super.visitClass(aClass);
                // Anonymous and local classes are left out of both totals, though their nested
                // members are still reached by the walk.
                if (!ClassTraits.isAnonymousOrLocal(aClass)) count(aClass);
            }
        };
    }

    @Override
    protected void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support) {
        for (PsiClass graphClass : support.graphClasses(file)) {
            if (countedSupportClasses.add(graphClass)) count(graphClass);
        }
    }

    private void count(PsiClass aClass) {
        // Own declarations go into the denominator only; inherited ones, added below, go into
        // both.
        available.add(ClassMembers.declaredMethods(aClass).length);
        for (PsiMethod method : mostDerivedInherited(aClass)) {
            // A version from a compiled class adds nothing to either total, so with source class A
            // (3 methods) and B extends A (2 own methods), B adds 5 to available and 3 to
            // inherited, and Object's methods are ignored.
            if (!ClassTraits.isCompiled(method.getContainingClass())) {
                inherited.increment();
                available.increment();
            }
        }
        // Statics are counted separately because mostDerivedInherited drops every static method.
        countInheritedStatics(aClass);
    }

    /**
     * The inherited non-private, non-static methods that the class does not redeclare: for each erasure-aware
     * signature, every version not overridden by another inherited version, skipping generated members.
     */
    private static List<PsiMethod> mostDerivedInherited(PsiClass aClass) {
        // An erased set lets a redeclaration match an inherited method that differs only in
        // generic type arguments.
        Set<MethodSignature> ownSignatures = MethodSignatureUtil.createErasedMethodSignatureSet();
        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            if (!method.isConstructor()) ownSignatures.add(method.getSignature(PsiSubstitutor.EMPTY));
        }
        // generated members count as the class's own, so the inherited versions they shadow are skipped
        for (PsiMethod method : aClass.getMethods()) {
            if (!method.isConstructor() && ClassMembers.isGenerated(method)) {
                ownSignatures.add(method.getSignature(PsiSubstitutor.EMPTY));
            }
        }
        Map<MethodSignature, Set<PsiMethod>> bySignature = MethodSignatureUtil.createErasedMethodSignatureMap();
        // Each inherited method arrives with the substitutor that maps its owner's type parameters
        // into aClass, so its signature is comparable with the class's own.
        for (Pair<PsiMethod, PsiSubstitutor> pair : aClass.getAllMethodsAndTheirSubstitutors()) {
            PsiMethod method = pair.getFirst();
            PsiClass owner = method.getContainingClass();
            // Skips constructors and aClass's own methods, which were already counted as declared.
            if (owner == null || owner.equals(aClass) || method.isConstructor()) continue;
            if (method.hasModifierProperty(PsiModifier.PRIVATE) || method.hasModifierProperty(PsiModifier.STATIC)) continue;
            MethodSignature signature = method.getSignature(pair.getSecond());
            if (!ownSignatures.contains(signature)) {
                // Versions of one signature are grouped in encounter order, and a method met twice
                // through different paths is kept once.
                bySignature.computeIfAbsent(signature, k -> new LinkedHashSet<>()).add(method);
            }
        }
        List<PsiMethod> result = new ArrayList<>();
        for (Set<PsiMethod> versions : bySignature.values()) {
            for (PsiMethod method : versions) {
                // A version is dropped when another version's class inherits from its class: for
                // A.m overridden in B and C extends B, the group for C is {B.m, A.m} and only B.m
                // survives, while unrelated interface defaults both survive.
                boolean overriddenEarlier = versions.stream().anyMatch(other -> other != method
                        && other.getContainingClass().isInheritor(method.getContainingClass(), true));
                // Generated versions still take part in the override check above, so they can hide
                // older versions, but they are never counted themselves.
                if (!overriddenEarlier && !ClassMembers.isGenerated(method)) result.add(method);
            }
        }
        return result;
    }

    private void countInheritedStatics(PsiClass aClass) {
        // Stops the walk if the superclass chain loops back on itself.
        Set<PsiClass> visited = new HashSet<>();
        // Follows only the extends chain, not interfaces, and stops at the first compiled ancestor
        // or when there is no superclass.
        for (PsiClass ancestor = aClass.getSuperClass(); ancestor != null && !ClassTraits.isCompiled(ancestor); ) {
            if (!visited.add(ancestor)) break;
            for (PsiMethod method : ClassMembers.declaredMethods(ancestor)) {
                // Every non-private static of every source ancestor counts once for each
                // descendant class examined.
                if (method.hasModifierProperty(PsiModifier.STATIC) && !method.hasModifierProperty(PsiModifier.PRIVATE)) {
                    inherited.increment();
                    available.increment();
                }
            }
            ancestor = ancestor.getSuperClass();
        }
    }

    @Override
    public void finish(@NotNull ResultSink sink) {
        sink.record(metric, context.getProject(), inherited.get(), available.get());
    }
}
