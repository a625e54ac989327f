/*
 * Describes one analysis run: the project, the requested scope, the files to measure, and a cache
 * of RunInput values. Computations share derived facts through get, so a costly input is computed
 * at most once per context and then reused by every caller.
 */
package stau.metro.core;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A view of one run, with lazily-computed named inputs.
 *
 * <p>A computation declares what it needs as a {@link RunInput}. The context computes each input
 * the first time it is asked for, and returns the same object afterwards.</p>
 */
public interface RunContext {
    @NotNull Project getProject();

    /**
     * What the developer asked to analyse.
     */
    @NotNull AnalysisScope getScope();

    /**
     * The files to measure, in traversal order.
     */
    @NotNull List<VirtualFile> getTraversedFiles();

    /** Computes {@code input} on first ask, and returns that value thereafter. */
    @NotNull <T> T get(@NotNull RunInput<T> input);
}
