/*
 * Decides whether a value crosses a limit from above or below and gives the matching comparison
 * sign.
 */
package stau.metro.profile;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * On which side of the limit a value counts as crossing it.
 */
public enum Side {
    /** Values above the limit cross it. */
    ABOVE,
    /** Values below the limit cross it. */
    BELOW;

    /** Strictly on the far side — equal does not count as crossing. */
    public boolean isCrossedBy(final double value, final double limit) {
        // With limit 10, a value of 10 crosses neither side, while 10.5 crosses ABOVE.
        return this == ABOVE ? value > limit : value < limit;
    }

    /** The comparison sign for this side. */
    public @NotNull @NonNls String operator() {
        return this == ABOVE ? ">" : "<";
    }
}
