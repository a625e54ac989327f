/*
 * Counts a method's source lines by subtracting the comment-only lines, taken from the current
 * file's cache, from its total lines.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

class SourceLinesOfCodeMethodCalculator implements MethodMeasure {

    @Override
    public void measure(final @NotNull PsiMethod method,
                        final @NotNull RunContext context,
                        final @NotNull Measurement out) {
        final int lines = LineCounts.countLines(method);
        final int commentLines = context.get(CurrentFileCache.INPUT)
                .commentOnlyLines(method);
        // For example, a 20-line method with 5 comment-only lines scores 15.
        out.value(lines - commentLines);
    }
}
