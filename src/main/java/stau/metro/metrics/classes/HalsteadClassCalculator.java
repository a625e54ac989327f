/*
 * Turns the Halstead statistics that FileHalstead.ofClass gathers for a class into one number,
 * using the function given to the constructor. Each Halstead-derived figure needs only a different
 * function, not a different class. Classes that ClassTraits rejects get no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.ToDoubleFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.FileHalstead;
import stau.metro.metrics.complexity.HalsteadVisitor;
import stau.metro.metrics.psi.ClassTraits;

final class HalsteadClassCalculator implements ClassMeasure {
    /**
     * Selects which figure to read from the collected HalsteadVisitor.
     */
    private final ToDoubleFunction<HalsteadVisitor> measure;

    public HalsteadClassCalculator(ToDoubleFunction<HalsteadVisitor> measure) {
        this.measure = measure;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        out.value(measure.applyAsDouble(FileHalstead.ofClass(aClass, context)));
    }
}
