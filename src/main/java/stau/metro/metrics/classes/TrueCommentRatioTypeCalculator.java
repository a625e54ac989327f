/*
 * For classes the injected predicate accepts, records the ratio of comment-only lines to all
 * remaining lines, with inner classes left out of both counts.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

public final class TrueCommentRatioTypeCalculator implements ClassMeasure {
    private final Predicate<PsiClass> measured;

    public TrueCommentRatioTypeCalculator(Predicate<PsiClass> measured) {
        this.measured = measured;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!measured.test(aClass)) {
            return;
        }
        int commentLines = context.get(CurrentFileCache.INPUT).commentOnlyLinesWithoutInnerClasses(aClass);
        // The second argument is the count of non-comment lines: a class spanning 10 lines, 3 of
        // them comment-only, gives ratio(3, 7).
        out.ratio(commentLines, LineCounts.countLinesWithoutInnerClasses(aClass) - commentLines);
    }
}
