/*
 * Totals Javadoc comment lines into per-row counts. The visitor keeps the rows of each Java file
 * as it enters the file, then adds the line count of every doc comment it reaches to that
 * comment's rows, and the inherited accumulator posts them at finish.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.javadoc.PsiDocComment;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.LineCounts;

/** Counts the lines of Javadoc comments. */
public final class JavadocLinesCalculator extends RowCountAccumulator {

    /**
     * Creates the calculator for a Javadoc line-count metric.
     *
     * @param metric the metric to compute
     */
    public JavadocLinesCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaWalkingVisitor() {
            @Override
            public void visitJavaFile(@NotNull PsiJavaFile file) {
                // Kept before the walk so the rows already exist when doc comments add to them.
                counts.addRows(file);
                super.visitJavaFile(file);
            }

            @Override
            public void visitDocComment(@NotNull PsiDocComment comment) {
                super.visitDocComment(comment);
                counts.add(comment, LineCounts.countLines(comment));
            }
        };
    }
}
