/*
 * Takes row entries for one file: a row per element, an int delta staged against that row, and a
 * denominator for ratios.
 */
package stau.metro.core;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A per-file accumulator of row contributions.
 */
public interface RowTally {
    void addRows(@NotNull PsiElement element);

    /** Stage {@code delta} for {@code element}'s row. */
    void add(@NotNull PsiElement element, int delta);

    void addDenominator(@NotNull PsiElement element, int denominator);
}
