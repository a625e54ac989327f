/*
 * Computes the maintainability index from Halstead volume, cyclomatic complexity and line count.
 * For a method it gathers those inputs from FileHalstead, CyclomaticComplexity and LineCounts, and
 * stores the result in the current-file cache.
 */
package stau.metro.metrics.complexity;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.RunContext;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

/**
 * The maintainability index:
 * {@code 171 - 5.2·ln(hv) - 0.23·g - 16.2·ln(L)}, normalized to a 0..100 scale and clamped below at zero.
 */
public final class MaintainabilityIndex {

    private MaintainabilityIndex() {
    }

    public static double of(double volume, int cyclomaticComplexity, int lines) {
        double index = (171
                - 5.2 * logarithm(volume)
                - 0.23 * cyclomaticComplexity
                - 16.2 * logarithm(lines))
                * 100 / 171;
        // With volume 1, complexity 1 and one line: (171 - 0.23) × 100 / 171 ≈ 99.87.
        return Math.max(0, index);
    }

    /**
     * Memoized per method.
     */
    public static double ofMethod(@NotNull PsiMethod method, @NotNull RunContext context) {
        return context.get(CurrentFileCache.INPUT).methodValue(method, Index.class,
                m -> new Index(of(
                        FileHalstead.ofMethod(m, context).getVolume(),
                        CyclomaticComplexity.calculate(m),
                        LineCounts.countLines(m)))).value();
    }

    /**
     * Gives the cached double a type of its own, which is used as its cache key.
     */
    private record Index(double value) {
    }

    private static double logarithm(double value) {
        // Values below 1 give 0, so a zero volume or line count cannot make the index infinite,
        // and a fraction cannot push it up.
        return value < 1 ? 0 : StrictMath.log(value);
    }
}
