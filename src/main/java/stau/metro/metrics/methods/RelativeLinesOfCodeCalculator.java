/*
 * Gives each method's line count as a ratio of its enclosing class's line count, with inner
 * classes excluded from the class total. The class totals are memoized in a map that lives for one
 * file. The map is cleared whenever a method from a different file arrives, so the instance is
 * stateful and relies on methods arriving grouped by file.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.FileInProgress;
import stau.metro.metrics.psi.LineCounts;

class RelativeLinesOfCodeCalculator implements MethodMeasure {

    /**
     * Maps each class to its line count without inner classes, filled lazily as methods are
     * measured.
     */
    private final Map<PsiClass, Integer> classLines = new HashMap<>();
    private final FileInProgress currentFile = new FileInProgress();

    @Override
    public void measure(final @NotNull PsiMethod method,
                        final @NotNull RunContext context,
                        final @NotNull Measurement out) {
        final PsiClass containingClass = method.getContainingClass();
        // Methods with no containing class get no value, since there is no denominator.
        if (containingClass == null) {
            return;
        }
        final int numMethodLines = LineCounts.countLines(method);
        // Class line counts are cached only for the file being processed.
        if (currentFile.enter(method.getContainingFile())) {
            classLines.clear();
        }
        // Every method of the same class reuses the first computed total instead of recounting.
        final int numClassLines = classLines.computeIfAbsent(
                        containingClass,
                        LineCounts::countLinesWithoutInnerClasses)
                .intValue();
        // A class with zero lines would make the ratio undefined, so no value is written.
        if (numClassLines <= 0) {
            return;
        }
        // A 12-line method in a 60-line class yields 12 over 60.
        out.ratio(numMethodLines, numClassLines);
    }
}
