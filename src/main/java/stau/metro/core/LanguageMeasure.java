/*
 * Computes a file-level metric for one file and records keyed values or ratios into the sink.
 */
package stau.metro.core;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/** Measures one file for a file-level metric. */
@FunctionalInterface
public interface LanguageMeasure {
  void measure(@NotNull PsiFile file, @NotNull RunContext context, @NotNull KeyedMeasurement sink);
}
