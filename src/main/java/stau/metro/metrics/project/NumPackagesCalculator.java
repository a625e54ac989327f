/*
 * Counts the distinct Java packages among the traversed files. acceptsFile records a file's
 * package name and rejects every file, so the empty visitor never runs. finish then reports the
 * size of the set.
 */
package stau.metro.metrics.project;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.psi.ElementLocation;

/**
 * Distinct Java packages across the traversed files that declare at least one class. Collected per file in
 * {@link #acceptsFile(PsiFile)}, which rejects every file.
 */
class NumPackagesCalculator extends VisitingAccumulator {
    private final StagedSet<String> packages = staging.set();

    public NumPackagesCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected boolean acceptsFile(@NotNull PsiFile file) {
        // A Java file with no classes, such as package-info.java, does not make its package count,
        // and non-Java files are skipped.
        if (file instanceof PsiJavaFile javaFile && javaFile.getClasses().length > 0) {
            packages.add(ElementLocation.packageNameOf(javaFile));
        }
        // Rejecting every file keeps the visitor idle, since the package name is all that this
        // metric needs.
        return false;
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new PsiElementVisitor() {};
    }

    @Override
    public void finish(@NotNull ResultSink sink) {
        sink.record(metric, context.getProject(), packages.size());
    }
}
