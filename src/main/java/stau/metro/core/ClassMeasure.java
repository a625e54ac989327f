/*
 * Computes a metric for one class and reports the result to the sink; it is one of the three
 * permitted computation kinds.
 */
package stau.metro.core;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

/** Measures one class node. */
@FunctionalInterface
public non-sealed interface ClassMeasure extends MetricComputation {
  void measure(@NotNull PsiClass node, @NotNull RunContext context, @NotNull Measurement sink);
}
