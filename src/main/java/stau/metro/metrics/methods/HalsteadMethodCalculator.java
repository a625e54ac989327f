/*
 * Reports one Halstead value per method. It reduces the visitor from FileHalstead.ofMethod to a
 * number with the function given at construction, so the same class can produce any Halstead
 * measure.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import java.util.function.ToDoubleFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.FileHalstead;
import stau.metro.metrics.complexity.HalsteadVisitor;
import stau.metro.metrics.psi.MethodTraits;

final class HalsteadMethodCalculator implements MethodMeasure {
  private final ToDoubleFunction<HalsteadVisitor> measure;

  public HalsteadMethodCalculator(ToDoubleFunction<HalsteadVisitor> measure) {
    this.measure = measure;
  }

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context,
                      @NotNull Measurement out) {
    // Methods that MethodTraits.isAbstract flags get nothing written, so their measurement stays
    // empty rather than zero.
    if (MethodTraits.isAbstract(method)) {
      return;
    }
    out.value(measure.applyAsDouble(FileHalstead.ofMethod(method, context)));
  }
}
