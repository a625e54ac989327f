/*
 * Holds a metric's warning and error levels as nullable Doubles. The compact constructor rejects
 * the case where both are missing. Three factories cover the accepted combinations.
 */
package stau.metro.catalog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference thresholds of a metric: the values where a measurement has to be brought to
 * the user's attention. One of the two levels may be left out, but at least one level is
 * set.
 *
 * @param warn  the warning threshold, or null when absent,
 * @param error the error threshold, or null when absent.
 */
public record Thresholds(@Nullable Double warn, @Nullable Double error) {

    public Thresholds {
        // Only the both-null case is rejected; warn and error are not compared, so of(10, 5) is
        // accepted.
        if (warn == null && error == null) {
            throw new IllegalArgumentException("A threshold needs a warning or an error level");
        }
    }

    /** A reference with both a warning and an error level. */
    public static @NotNull Thresholds of(final double warn, final double error) {
        // Both arguments are primitive doubles boxed here, so neither level can be null through
        // this factory.
        return new Thresholds(warn, error);
    }

    /** A reference with a warning level only. */
    public static @NotNull Thresholds warnOnly(final double warn) {
        // A null error is accepted because warn is set, so the constructor check passes.
        return new Thresholds(warn, null);
    }

    /** A reference with an error level only. */
    public static @NotNull Thresholds errorOnly(final double error) {
        // A null warn is accepted because error is set.
        return new Thresholds(null, error);
    }
}
