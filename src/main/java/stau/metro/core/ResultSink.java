/*
 * Receives computed metric values keyed by metric and subject; the overloads add a denominator, or
 * a name plus a PSI element, for ratio results.
 */
package stau.metro.core;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface ResultSink {
    /**
     * Records {@code value} of {@code metric} for {@code subject}, the thing the metric is about.
     */
    void record(@NotNull Metric metric, @NotNull Object subject, double value);

    void record(@NotNull Metric metric, @NotNull Object subject, double value, double denominator);

    void record(@NotNull Metric metric, @NotNull String name, @NotNull PsiElement element, double value, double denominator);
}
