/*
 * Counts, for one member kind, how many members carry a doc comment against how many were
 * considered, as a numerator and a denominator per row. The visitor walks each file and, after
 * visiting an element's children, hands each class, field or method matching the target to count.
 * The rows setting decides where rows are kept: per file on entering it, or per counted element
 * just before its tallies.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocCommentOwner;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * The share of a kind of member that carries a Javadoc comment.
 * Anonymous and local classes are skipped; a field or method in a
 * skipped class is skipped with it.
 */
public final class PercentJavadocedCalculator extends RowRatioAccumulator {

    private final JavadocTarget target;
    private final Rows rows;

    /**
     * Creates the calculator for a Javadoc percentage metric.
     *
     * @param metric the metric to compute
     * @param target the member kind counted
     * @param rows the row structure of the metric
     */
    public PercentJavadocedCalculator(Metric metric, JavadocTarget target, Rows rows) {
        super(metric);
        this.target = target;
        this.rows = rows;
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new Visitor();
    }

    /** Whether the member sits in a class that is itself counted. */
    private static boolean isInCountedClass(PsiDocCommentOwner member) {
        // A member with no containing class is never counted.
        PsiClass containingClass = member.getContainingClass();
        return containingClass != null && !ClassTraits.isAnonymousOrLocal(containingClass);
    }

    private void count(PsiDocCommentOwner element) {
        // The element's own rows are kept here, before it is tallied.
        if (rows == Rows.PER_COUNTED_ELEMENT) {
            ratios.addRows(element);
        }
        // Every counted element adds 1 to the denominator and only a documented one adds 1 to the
        // numerator, so a file with 4 counted methods, 3 of them documented, ends at 3 over 4.
        if (element.getDocComment() != null) {
            ratios.addNumerator(element, 1);
        }
        ratios.addDenominator(element, 1);
    }

    private class Visitor extends JavaWalkingVisitor {

        @Override
        public void visitJavaFile(@NotNull PsiJavaFile file) {
            // Under PER_COUNTED_ELEMENT the file itself keeps no rows.
            if (rows == Rows.PER_JAVA_FILE) {
                ratios.addRows(file);
            }
            super.visitJavaFile(file);
        }

        @Override
        public void visitClass(@NotNull PsiClass aClass) {
            // Counted after its members.
            super.visitClass(aClass);
            if (target == JavadocTarget.CLASSES && !ClassTraits.isAnonymousOrLocal(aClass)) {
                count(aClass);
            }
        }

        @Override
        public void visitField(@NotNull PsiField field) {
            // Counted after its sub-elements.
            super.visitField(field);
            if (target == JavadocTarget.FIELDS && isInCountedClass(field)) {
                count(field);
            }
        }

        @Override
        public void visitMethod(@NotNull PsiMethod method) {
            // Counted after its sub-elements.
            super.visitMethod(method);
            if (target == JavadocTarget.METHODS && isInCountedClass(method)) {
                count(method);
            }
        }
    }
}
