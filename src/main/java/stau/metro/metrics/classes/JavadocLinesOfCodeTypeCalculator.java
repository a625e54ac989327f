/*
 * Reports, for each class the supplied predicate accepts, the Javadoc line count from
 * LineCounts.countOwnJavadocLines. A class the predicate rejects produces no value rather than a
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

public final class JavadocLinesOfCodeTypeCalculator implements ClassMeasure {
    /**
     * The caller chooses which classes are measured. The test runs before any counting.
     */
    private final Predicate<PsiClass> measured;

    public JavadocLinesOfCodeTypeCalculator(Predicate<PsiClass> measured) {
        this.measured = measured;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!measured.test(aClass)) {
            return;
        }
        out.value(LineCounts.countOwnJavadocLines(aClass));
    }
}
