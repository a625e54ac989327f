package stau.metro.metrics.project;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedCount;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.psi.JavaWalkingVisitor;

import static stau.metro.metrics.psi.ClassTraits.isUnnamed;

/**
 * Computes a coupling factor: the number of class-to-dependency links, divided by n * (n - 1), the
 * number of ordered pairs among the n classes counted. Java classes come through the visitor and
 * classes from other languages through processSupportFile; both go to processClass.
 */
class CouplingFactorProjectCalculator extends VisitingAccumulator {
    private final StagedCount numClasses = staging.count();
    private final StagedCount numCouplings = staging.count();
    private final StagedSet<PsiClass> countedSupportClasses = staging.set();

    public CouplingFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaWalkingVisitor() {
            @Override
            public void visitClass(@NotNull PsiClass aClass) {
                super.visitClass(aClass);
                processClass(aClass);
            }
        };
    }

    @Override
    protected void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support) {
        for (PsiClass aClass : support.graphClasses(file)) {
            if (countedSupportClasses.add(aClass)) {
                processClass(aClass);
            }
        }
    }

    /**
     * Unnamed classes are skipped. A dependency counts only if the DependencyMap has analysed it
     * and it is not a direct or indirect supertype of the class. Example: A uses B and C, and B
     * extends and uses C, which counts 2 couplings out of 3 * 2 = 6.
     */
    private void processClass(PsiClass aClass) {
        if (isUnnamed(aClass)) return;
        DependencyMap map = dependencyMap();
        numClasses.increment();
        for (PsiClass dependency : map.calculateDependencies(aClass)) {
            if (map.isAnalysed(dependency)
                && !aClass.isInheritor(dependency, true)) {
                numCouplings.increment();
            }
        }
    }

    @Override
    public void finish(@NotNull ResultSink sink) {
        sink.record(
            metric,
            context.getProject(),
            numCouplings.get(),
            numClasses.get() * (numClasses.get() - 1L));
    }
}
