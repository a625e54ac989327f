/*
 * Counts the distinct modules that hold traversed files. acceptsFile records each file's module as
 * a side effect and then rejects the file. The empty visitor therefore never runs, and finish
 * reports how many modules were collected.
 */
package stau.metro.metrics.project;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.psi.ElementLocation;

/**
 * Distinct IntelliJ modules across the traversed files. {@link #acceptsFile(PsiFile)} collects the containing
 * module per file and rejects the file, so the visitor has nothing to do.
 */
class NumModulesInProjectCalculator extends VisitingAccumulator {
    private final StagedSet<Module> modules = staging.set();

    public NumModulesInProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected boolean acceptsFile(@NotNull PsiFile file) {
        Module module = ElementLocation.moduleOf(file);
        // Files that belong to no module are ignored, and the set keeps each module once.
        if (module != null) modules.add(module);
        // Rejecting the file skips the visitor, since the module is all that this metric needs.
        return false;
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new PsiElementVisitor() {};
    }

    @Override
    public void finish(@NotNull ResultSink sink) {
        sink.record(metric, context.getProject(), modules.size());
    }
}
