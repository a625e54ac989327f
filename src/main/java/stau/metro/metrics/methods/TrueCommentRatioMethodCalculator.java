/*
 * Relates a method's comment-only lines to its other lines, taking the comment count from the
 * current file's cache.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

class TrueCommentRatioMethodCalculator implements MethodMeasure {

    @Override
    public void measure(final @NotNull PsiMethod method,
                        final @NotNull RunContext context,
                        final @NotNull Measurement out) {
        final int lines = LineCounts.countLines(method);
        final int commentLines = context.get(CurrentFileCache.INPUT)
                .commentOnlyLines(method);
        // The denominator is the count of non-comment lines, not the total. For example, 20 lines
        // with 5 comment-only gives 5 over 15, not 5 over 20.
        out.ratio(commentLines, lines - commentLines);
    }
}
