/*
 * Pairs a label with a function from RunContext to a value. The function runs only when a context
 * calls compute, which is package-private, so code outside this package cannot bypass a context's
 * cache.
 */
package stau.metro.core;

import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * One fact a {@link RunContext} computes once and shares.
 *
 * <p>This is the declaration; {@code context.get(input)} computes it, or returns what was
 * already computed. The name is for reading a failure, not for distinguishing inputs.</p>
 */
public final class RunInput<T> {

    private final String name;
    private final Function<? super RunContext, ? extends T> compute;

    /**
     * Instances come only from of, and equals/hashCode are not overridden, so each instance is its
     * own cache key: two inputs with the same name are still distinct.
     */
    private RunInput(String name, Function<? super RunContext, ? extends T> compute) {
        this.name = name;
        this.compute = compute;
    }

    /**
     * Declares an input.
     */
    public static @NotNull <T> RunInput<T> of(@NonNls @NotNull String name, @NotNull Function<? super RunContext, ? extends T> compute) {
        return new RunInput<>(name, compute);
    }

    /**
     * Computes the value.
     */
    @NotNull T compute(@NotNull RunContext context) {
        return compute.apply(context);
    }

    @Override
    public String toString() {
        // This text appears in SimpleRunContext's cycle and null-result error messages.
        return "RunInput(" + name + ")";
    }
}
