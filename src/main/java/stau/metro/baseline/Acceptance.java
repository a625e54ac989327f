/*
 * Holds one accepted problem, a metric value frozen for an element, and derives the key used to
 * keep at most one acceptance per element and metric.
 */
package stau.metro.baseline;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/**
 * One accepted problem: the value an element has for a metric at the time it was accepted,
 * with an optional reason.
 *
 * @param metricId the ID of the metric, {@link Metric#getId()}
 * @param element  the element the value refers to, like
 *                 {@link stau.metro.run.MetricsResult#getMeasuredObjects()} lists it
 * @param value    the value of the element for the metric at the time of the acceptance
 * @param reason   the developer's justification, stripped; {@code null} when blank
 */
public record Acceptance(@NotNull @NonNls String metricId, @NotNull String element, double value,
        @Nullable String reason) {

    public Acceptance {
        // Normalizes the reason so that stored and compared records agree: "  legacy code "
        // becomes "legacy code", and null, "" or "   " all become null.
        reason = reason == null || reason.isBlank() ? null : reason.strip();
    }

    public Acceptance(@NotNull Metric metric, @NotNull String element, double value, @Nullable String reason) {
        // Only the metric's ID is kept, so the record does not hold the Metric object.
        this(metric.getId(), element, value, reason);
    }

    /** The key of an acceptance. */
    public @NotNull Key key() {
        // The key leaves out value and reason, so two acceptances that differ only in those
        // collide and one replaces the other.
        return new Key(metricId, element);
    }

    /**
     * The unique key of an acceptance: at most one acceptance per element and metric.
     *
     * @param metricId see {@link Acceptance#metricId}
     * @param element  see {@link Acceptance#element}
     */
    public record Key(@NotNull @NonNls String metricId, @NotNull String element) {
        public static @NotNull Key of(@NotNull Metric metric, @NotNull String element) {
            return new Key(metric.getId(), element);
        }
    }
}
