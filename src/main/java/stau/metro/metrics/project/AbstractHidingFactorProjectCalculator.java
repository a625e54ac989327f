/*
 * Computes a project-wide hiding factor by counting every member of each named, non-local class
 * and how many other classes can see it. Java classes arrive through ClassVisitor, and each
 * subclass's visitor feeds its members to countMember; classes from other languages arrive through
 * processSupportFile. Both paths add to the same staged counters, and finish turns them into a
 * numerator and a denominator once all files have been seen.
 */
package stau.metro.metrics.project;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.CountsByKey;
import stau.metro.metrics.StagedCount;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ElementLocation;
import stau.metro.metrics.psi.JavaWalkingVisitor;

import static com.intellij.psi.PsiModifier.PRIVATE;
import static com.intellij.psi.PsiModifier.PROTECTED;
import static com.intellij.psi.PsiModifier.PUBLIC;
import static stau.metro.metrics.psi.ClassTraits.isAnonymousOrLocal;
import static stau.metro.metrics.psi.ElementLocation.packageNameOf;

abstract class AbstractHidingFactorProjectCalculator extends VisitingAccumulator {
    private final CountsByKey<String> classesPerPackage = staging.counts();
    private final CountsByKey<String> packageVisibleMembersPerPackage = staging.counts();
    private final StagedCount numMembers = staging.count();
    private final StagedCount numPublicMembers = staging.count();
    private final StagedCount numClasses = staging.count();
    private final StagedCount memberVisibility = staging.count();
    private final StagedSet<PsiClass> countedSupportClasses = staging.set();

    AbstractHidingFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    /**
     * Counts the non-interface inheritors, taken from the InheritorMap input, that live in another
     * package, since those are the classes outside the package that can see a protected member.
     */
    private int getSubclassCountOutsidePackage(PsiClass aClass) {
        int numSubclasses = 0;
        String packageName = ElementLocation.packageNameOf(aClass);
        for (PsiClass inheritor : context.get(InheritorMap.INPUT).getInheritors(aClass)) {
            if (!inheritor.isInterface() && !packageName.equals(ElementLocation.packageNameOf(inheritor))) {
                numSubclasses++;
            }
        }
        return numSubclasses;
    }

    @Override
    public final void finish(@NotNull ResultSink sink) {
        // A public member of a public class is seen by all numClasses - 1 other classes; the long
        // literal keeps the product out of int range.
        long totalVisibility = memberVisibility.get()
            + numPublicMembers.get() * (numClasses.get() - 1L);
        Set<String> packages = classesPerPackage.keys();
        // Protected and package-visible members are also seen by the other classes of their own
        // package; for example, 2 such members in a package of 3 classes add 2 * (3 - 1) = 4.
        for (String aPackage : packages) {
            int visibleMembers = packageVisibleMembersPerPackage.get(aPackage);
            int classes = classesPerPackage.get(aPackage);
            totalVisibility += (long) visibleMembers * (classes - 1);
        }
        // Denominator assumes every member is seen by every other class, and the numerator is the
        // part that stays hidden. For example, 3 classes in one package with one public and one
        // package-private member give 4 - (2 + 2) = 0.
        long denominator = numMembers.get() * (numClasses.get() - 1L);
        long numerator = denominator - totalVisibility;
        sink.record(metric, context.getProject(), numerator, denominator);
    }

    protected final void countMember(PsiMember member) {
        countMember(member, member.getContainingClass());
    }

    /**
     * Members without a containing class, or in anonymous or local classes, are skipped, as
     * countClass skips those classes. Branch order matters: a protected class outranks a public
     * member, and a public member of a non-public class counts as package-visible.
     */
    private void countMember(PsiMember member, PsiClass containingClass) {
        if (containingClass == null || isAnonymousOrLocal(containingClass)) {
            return;
        }

        numMembers.increment();
        if (member.hasModifierProperty(PRIVATE) || containingClass.hasModifierProperty(PRIVATE)) {
            // That's the easy part.
        } else if (member.hasModifierProperty(PROTECTED) || containingClass.hasModifierProperty(PROTECTED)) {
            memberVisibility.add(getSubclassCountOutsidePackage(containingClass));
            packageVisibleMembersPerPackage.increment(packageNameOf(containingClass));
        } else if ((member.hasModifierProperty(PUBLIC) || containingClass.isInterface()) && containingClass.hasModifierProperty(PUBLIC)) {
            numPublicMembers.increment();
        } else {
            packageVisibleMembersPerPackage.increment(packageNameOf(containingClass));
        }
    }

    @Override
    protected final void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support) {
        for (PsiClass aClass : support.graphClasses(file)) {
            // The same class can come back for several files, so countedSupportClasses makes sure
            // it and its members are counted only once.
            if (isAnonymousOrLocal(aClass) || !countedSupportClasses.add(aClass)) continue;
            countClass(aClass);
            for (PsiMember member : supportMembers(aClass, support)) {
                countMember(member, aClass);
            }
        }
    }

    protected abstract @NotNull List<? extends PsiMember> supportMembers(@NotNull PsiClass aClass, @NotNull LanguageSupport support);

    protected class ClassVisitor extends JavaWalkingVisitor {
        @Override
        public void visitClass(@NotNull PsiClass aClass) {
            super.visitClass(aClass);
            if (isAnonymousOrLocal(aClass)) return;
            countClass(aClass);
        }
    }

    private void countClass(PsiClass aClass) {
        numClasses.increment();
        classesPerPackage.increment(packageNameOf(aClass));
    }
}
