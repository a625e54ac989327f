/*
 * Computes the Polymorphism Factor as two running totals, actual overrides and possible overrides.
 * Every class except type parameters is counted, anonymous and local ones included, and support
 * graph classes are counted once each. For each eligible declared method, count checks through
 * overridesInScope whether the method overrides a traversed source method. If it does, overrides
 * grows. If it does not and is not final, possibleOverrides grows by the number of traversed
 * concrete subclasses, which countSubclasses finds with one inheritor search per class.
 */
package stau.metro.metrics.project;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedCount;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.run.TraversedFiles;

/**
 * Polymorphism Factor (POF): overriding methods divided by possible overrides.
 *
 * <p>Only non-constructor, non-static, non-private methods are considered. A method of a non-interface class
 * that overrides a method within the traversed scope counts as an override; a non-final method that overrides
 * nothing adds one possible override per subclass within the traversed scope.
 */
class PolymorphismFactorProjectCalculator extends VisitingAccumulator {
    private final StagedCount overrides = staging.count();
    private final StagedCount possibleOverrides = staging.count();
    private final StagedSet<PsiClass> countedSupportClasses = staging.set();

    public PolymorphismFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaWalkingVisitor() {
            @Override
            public void visitClass(@NotNull PsiClass aClass) {
                super.visitClass(aClass);
                // Type parameters are PsiClass instances too, but they have no methods of their
                // own worth counting.
                if (!(aClass instanceof PsiTypeParameter)) count(aClass);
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
        // -1: subclass count not yet needed - walked at most once per class, only for non-overriders
        int subclasses = -1;
        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            if (method.isConstructor() || method.hasModifierProperty(PsiModifier.STATIC)
                    || method.hasModifierProperty(PsiModifier.PRIVATE)) continue;
            if (overridesInScope(method)) {
                // Overriding interface methods add to neither total, since the else branch is
                // skipped as well.
                if (!aClass.isInterface()) overrides.increment();
            } else if (!method.hasModifierProperty(PsiModifier.FINAL)) {
                if (subclasses < 0) subclasses = countSubclasses(aClass);
                // A class with three non-final non-overriding methods and two traversed subclasses
                // adds 2 three times, 6 in all, with the search run once.
                possibleOverrides.add(subclasses);
            }
        }
    }

    /** Whether the method overrides something inside the traversed scope (superclass, interface, or support). */
    private boolean overridesInScope(PsiMethod method) {
        // The first qualifying super method settles the answer; compiled or out-of-scope supers
        // alone give false.
        for (PsiMethod superMethod : method.findSuperMethods()) {
            PsiClass owner = superMethod.getContainingClass();
            if (owner != null && !(owner instanceof PsiCompiledElement)
                    && (owner.getLanguage().isKindOf(JavaLanguage.INSTANCE) || InheritorMap.isSupportClass(owner))
                    && TraversedFiles.isTraversed(context.getScope(), owner)) {
                return true;
            }
        }
        return false;
    }

    private int countSubclasses(PsiClass aClass) {
        // An anonymous class cannot be extended, so it gets 0 without a search.
        if (aClass instanceof PsiAnonymousClass) return 0;
        // A one-element array lets the lambda below update the count.
        int[] count = new int[]{0};
        // A deep search over project scope that includes anonymous inheritors, so indirect
        // subclasses each count.
        ClassInheritorsSearch.search(aClass, GlobalSearchScope.projectScope(aClass.getProject()),
                true, true, true).forEach(inheritor -> {
            // Lets a long inheritor search be cancelled.
            ProgressManager.checkCanceled();
            // Only concrete, source, in-scope inheritors that are Java or support classes count;
            // interfaces cannot override methods of the class.
            if (!inheritor.isInterface() && !(inheritor instanceof PsiCompiledElement)
                    && (inheritor.getLanguage().isKindOf(JavaLanguage.INSTANCE) || InheritorMap.isSupportClass(inheritor))
                    && TraversedFiles.isTraversed(context.getScope(), inheritor)) {
                count[0]++;
            }
            // Returning true keeps the search going through all inheritors.
            return true;
        });
        return count[0];
    }

    @Override
    public void finish(@NotNull ResultSink sink) {
        // Passes overrides as numerator and possible overrides as denominator.
        sink.record(metric, context.getProject(), overrides.get(), possibleOverrides.get());
    }
}
