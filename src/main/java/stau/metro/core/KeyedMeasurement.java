package stau.metro.core;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/** Records the scalar and ratio values behind a file metric, keyed so that one metric accumulates several quantities. */
public interface KeyedMeasurement {
  /** Records the {@code key} value measured at {@code location}. */
  void value(@NotNull String key, @NotNull PsiElement location, double value);

  /** Records a ratio with numerator and denominator. */
  void ratio(@NotNull String key, @NotNull PsiElement location, double numerator, double denominator);
}
