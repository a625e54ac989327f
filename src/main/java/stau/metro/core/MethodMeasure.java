/*
 * Computes a metric for one method and reports the result to the sink; it is one of the three
 * permitted computation kinds.
 */
package stau.metro.core;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

/** Measures one method. */
@FunctionalInterface
public non-sealed interface MethodMeasure extends MetricComputation {
  void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement sink);
}
