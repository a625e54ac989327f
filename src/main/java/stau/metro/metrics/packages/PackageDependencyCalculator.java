/*
 * Collects the set of packages that hold at least one Java file or support file. At finish, it
 * applies a measure supplied by the creator to the dependency map for each package and records the
 * integer returned. Java files and support files feed the same set, through the visitor and
 * processSupportFile respectively.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;

import java.util.function.ToIntBiFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.psi.ElementLocation;

final class PackageDependencyCalculator extends VisitingAccumulator
{
    /**
     * Passed in by the creator, so one class can serve several package dependency metrics; it
     * takes the shared dependency map and one package and returns the value recorded.
     */
    private final ToIntBiFunction<DependencyMap, PsiPackage> measure;
    /**
     * A set, so a package with many files is measured and reported once.
     */
    private final StagedSet<PsiPackage> packages = staging.set();

    public PackageDependencyCalculator(Metric metric, ToIntBiFunction<DependencyMap, PsiPackage> measure)
    {
        super(metric);
        this.measure = measure;
    }

    @Override
    public void finish(@NotNull ResultSink sink)
    {
        // The map is fetched once and reused for every package.
        var dependencyMap = dependencyMap();
        for (var aPackage : packages)
        {
            sink.record(metric, aPackage, measure.applyAsInt(dependencyMap, aPackage));
        }
    }

    @Override
    protected void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support)
    {
        addPackageOf(file);
    }

    @Override
    protected PsiElementVisitor createVisitor()
    {
        return new Visitor();
    }

    /**
     * Only the file node matters here, and visitJavaFile does not call super, so the file's
     * contents are never visited.
     */
    private class Visitor extends JavaElementVisitor
    {
        @Override
        public void visitJavaFile(@NotNull PsiJavaFile file)
        {
            addPackageOf(file);
        }
    }

    private void addPackageOf(PsiFile file)
    {
        var aPackage = ElementLocation.packageOf(file);
        // Files whose package cannot be found add nothing, so no measure is ever taken for them.
        if (aPackage != null)
        {
            packages.add(aPackage);
        }
    }
}
