/*
 * Gathers per-package counts for the package coupling metrics. Each named, non-test class reached
 * through the Java visitor or through a support file's graph classes goes through processClass,
 * which bumps the class and abstract counts of its package. When the metric lists the dependency
 * map as an input, processClass also bumps the package's afferent and efferent coupling counts.
 * All tallies live in staged collections taken from the inherited staging object. At finish, each
 * package's four numbers go to postPackage, which every subclass implements to record one metric.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.CountsByKey;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.ElementLocation;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.TestSources;

abstract class AbstractPackageCouplingCalculator extends VisitingAccumulator
{
    /**
     * Keys of this map are the packages finish reports, so a package appears only after one of its
     * own classes passed processClass.
     */
    private final CountsByKey<PsiPackage> numClassesPerPackage = staging.counts();
    private final CountsByKey<PsiPackage> numAbstractClassesPerPackage = staging.counts();

    /**
     * One entry per pair of package and outside class depending on it, so a dependent using
     * several classes of one package is counted once for that package.
     */
    private record Afferent(PsiPackage aPackage, PsiClass dependent)
    {

    }

    private final StagedSet<Afferent> afferentClasses = staging.set();
    private final CountsByKey<PsiPackage> afferentCouplingPerPackage = staging.counts();
    private final CountsByKey<PsiPackage> efferentCouplingPerPackage = staging.counts();
    /**
     * Support classes already processed, so a class returned by graphClasses for more than one
     * file is counted only once.
     */
    private final StagedSet<PsiClass> countedSupportClasses = staging.set();

    AbstractPackageCouplingCalculator(Metric metric)
    {
        super(metric);
    }

    protected abstract void postPackage(ResultSink sink,
                                        PsiPackage aPackage,
                                        int numClasses,
                                        int numAbstractClasses,
                                        int afferentCoupling,
                                        int efferentCoupling);

    @Override
    public void finish(@NotNull ResultSink sink)
    {
        // A package that is only reached as the package of a dependent or dependency, with no
        // counted class of its own, is never reported.
        for (var aPackage : numClassesPerPackage.keys())
        {
            postPackage(sink,
                    aPackage,
                    numClassesPerPackage.get(aPackage),
                    numAbstractClassesPerPackage.get(aPackage),
                    afferentCouplingPerPackage.get(aPackage),
                    efferentCouplingPerPackage.get(aPackage));
        }
    }

    @Override
    protected PsiElementVisitor createVisitor()
    {
        return new Visitor();
    }

    @Override
    protected void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support)
    {
        for (PsiClass aClass : support.graphClasses(file))
        {
            if (countedSupportClasses.add(aClass))
            {
                processClass(aClass);
            }
        }
    }

    private class Visitor extends JavaWalkingVisitor
    {
        @Override
        public void visitClass(@NotNull PsiClass aClass)
        {
            super.visitClass(aClass);
            processClass(aClass);
        }
    }

    private void processClass(PsiClass aClass)
    {
        // Unnamed classes and test classes never contribute to any count, including the class
        // totals.
        if (ClassTraits.isUnnamed(aClass) || TestSources.isTest(aClass))
        {
            return;
        }

        var currentPackage = ElementLocation.packageOf(aClass);
        // A class with no resolvable package is skipped before anything is counted.
        if (currentPackage == null)
        {
            return;
        }

        numClassesPerPackage.increment(currentPackage);
        if (aClass.isInterface() || ClassTraits.isAbstract(aClass))
        {
            numAbstractClassesPerPackage.increment(currentPackage);
        }

        // Without the dependency map input only the class counts are filled, and both coupling
        // maps stay empty.
        if (!metric.getInputs().contains(DependencyMap.INPUT))
        {
            return;
        }

        var dependencyMap = dependencyMap();

        // Example: an outside class X using both A and B of package p adds 1 to p, not 2, because
        // the second add of the same pair reports no new entry.
        for (var dependent : dependencyMap.calculateDependents(aClass))
        {
            if (isOutsideProductionClass(dependent, currentPackage)
                    && afferentClasses.add(new Afferent(currentPackage, dependent)))
            {
                afferentCouplingPerPackage.increment(currentPackage);
            }
        }

        // Efferent coupling counts classes, not dependencies: the break stops at the first
        // analysed outside production dependency, so a class using five outside classes adds 1.
        for (var dependency : dependencyMap.calculateDependencies(aClass))
        {
            if(dependencyMap.isAnalysed(dependency)
                    && isOutsideProductionClass(dependency, currentPackage))
            {
                efferentCouplingPerPackage.increment(currentPackage);
                break;
            }
        }
    }

    /**
     * True only for a non-test class in a known package other than aPackage; a class whose package
     * cannot be found never counts as outside.
     */
    private static boolean isOutsideProductionClass(PsiClass aClass, PsiPackage aPackage)
    {
        var classPackage = ElementLocation.packageOf(aClass);
        return classPackage != null
                && !classPackage.equals(aPackage)
                && !TestSources.isTest(aClass);
    }
}
