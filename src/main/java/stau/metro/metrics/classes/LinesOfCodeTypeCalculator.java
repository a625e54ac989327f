/*
 * Reports, for each class the supplied predicate accepts, its line count without inner classes,
 * from LineCounts.countLinesWithoutInnerClasses. Rejected classes produce no value rather than
 * zero.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.LineCounts;

public final class LinesOfCodeTypeCalculator implements ClassMeasure {
    /**
     * The caller chooses which classes are measured. The test runs before any counting.
     */
    private final Predicate<PsiClass> measured;

    public LinesOfCodeTypeCalculator(Predicate<PsiClass> measured) {
        this.measured = measured;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!measured.test(aClass)) {
            return;
        }
        out.value(LineCounts.countLinesWithoutInnerClasses(aClass));
    }
}
