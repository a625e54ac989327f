/*
 * Reports, for each class the supplied predicate accepts, the comment line count from
 * LineCounts.countOwnCommentLines. A class the predicate rejects produces no value at all rather
 * than a zero.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.LineCounts;

public final class CommentLinesOfCodeTypeCalculator implements ClassMeasure {
    /**
     * The caller chooses which classes are measured. The test runs before any counting.
     */
    private final Predicate<PsiClass> measured;

    public CommentLinesOfCodeTypeCalculator(Predicate<PsiClass> measured) {
        this.measured = measured;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!measured.test(aClass)) {
            return;
        }
        out.value(LineCounts.countOwnCommentLines(aClass));
    }
}
