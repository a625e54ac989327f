/*
 * The run-wide form of a computation: it receives the context in start, sees files one at a time
 * through processFile, and writes its results to a ResultSink in finish. commit and rollback are
 * no-ops unless overridden.
 */
package stau.metro.core;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Per-run accumulator for metrics that can't be expressed as a per-file {@code RowContribution}.
 */
public non-sealed interface RunAccumulator extends MetricComputation {
    void start(@NotNull RunContext context);

    void processFile(@NotNull PsiFile file);

    void finish(@NotNull ResultSink sink);

    /**
     * Does nothing by default.
     */
    default void commit() {
    }

    /**
     * Does nothing by default.
     */
    default void rollback() {
    }
}
