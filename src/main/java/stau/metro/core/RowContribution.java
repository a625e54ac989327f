/*
 * A per-file computation that writes one file's rows into the tally, using the shared run context.
 */
package stau.metro.core;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface RowContribution {
    /** Adds the rows of {@code file} to {@code tally}. */
    void contribute(@NotNull PsiFile file, @NotNull RunContext context, @NotNull RowTally tally);
}
