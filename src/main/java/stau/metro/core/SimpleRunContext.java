/*
 * The default RunContext. It memoizes RunInput values in a map keyed by input instance, and lists
 * the traversed files from the scope on first use. Both lazy paths synchronize on the context, so
 * concurrent callers share a single computation. get catches an input that asks for itself,
 * directly or through other inputs, by tracking which inputs are currently being computed.
 */
package stau.metro.core;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.run.TraversedFiles;

public final class SimpleRunContext implements RunContext {

    private final Project project;
    private final AnalysisScope scope;
    // Each RunInput<T> key only ever stores a value of its own T, which the cast in get() states.
    private final Map<RunInput<?>, Object> values = new HashMap<>();
    /**
     * An input is in this set only while its compute call is running.
     */
    private final Set<RunInput<?>> computing = Collections.newSetFromMap(new IdentityHashMap<>());
    private List<VirtualFile> traversedFiles;

    public SimpleRunContext(@NotNull Project project, @NotNull AnalysisScope scope) {
        this.project = project;
        this.scope = scope;
    }

    @Override
    public @NotNull Project getProject() {
        return project;
    }

    @Override
    public @NotNull AnalysisScope getScope() {
        return scope;
    }

    @Override
    public synchronized @NotNull List<VirtualFile> getTraversedFiles() {
        // TraversedFiles.list runs only on the first call; every later call returns that same list
        // instance.
        if (traversedFiles == null) {
            traversedFiles = TraversedFiles.list(scope);
        }
        return traversedFiles;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized @NotNull <T> T get(@NotNull RunInput<T> input) {
        T value = (T) values.get(input);
        // Stored values are never null because of the requireNonNull below, so null here only
        // means the input has not been computed yet.
        if (value != null) {
            return value;
        }
        // synchronized is reentrant, so get(b) from inside b's compute is not a deadlock —
        // it is what this catches.
        if (!computing.add(input)) {
            throw new IllegalStateException("Circular dependency between run inputs: " + input + " asks for itself");
        }
        try {
            // A null result throws with a message such as "RunInput(x) computed null" and caches
            // nothing, so a later get retries the computation.
            value = Objects.requireNonNull(input.compute(this), () -> input + " computed null");
            values.put(input, value);
        } finally {
            // Running this in finally clears the marker even when compute throws, so asking for a
            // failed input again retries it instead of reporting a false cycle.
            computing.remove(input);
        }
        return value;
    }
}
