/*
 * Reports comment lines against code lines for each class the predicate accepts, using LineCounts
 * for both counts. Code lines exclude inner classes. Rejected classes produce no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.LineCounts;

public final class CommentRatioTypeCalculator implements ClassMeasure {
    private final Predicate<PsiClass> measured;

    public CommentRatioTypeCalculator(Predicate<PsiClass> measured) {
        this.measured = measured;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!measured.test(aClass)) {
            return;
        }

        var commentLines = LineCounts.countOwnCommentLines(aClass);
        var codeLines = LineCounts.countLinesWithoutInnerClasses(aClass);

        // Both counts go to Measurement.ratio as they are, with no division here. A class with
        // zero code lines therefore causes no arithmetic error in this method.
        out.ratio(commentLines, codeLines);
    }
}
