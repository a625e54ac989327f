/*
 * Picks at most one quality aspect for grouping and supplies helpers that look up a metric's
 * aspect in the bundled catalog and turn it into a sort position.
 */
package stau.metro.catalog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/**
 * A "show by aspect" selection: at most one quality aspect, or {@code null} for no aspect
 * grouping.
 */
public record AspectSelection(@Nullable QualityAspect aspect) {

    public static @NotNull AspectSelection of(@Nullable QualityAspect aspect) {
        return new AspectSelection(aspect);
    }

    /** Aspect of a metric ({@code null} when uncataloged). */
    public static @Nullable QualityAspect aspectOf(@NotNull Metric metric) {
        // The Metric overload of conceptFor is used, so an uncataloged metric is also logged once.
        MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric);
        return concept == null ? null : concept.aspect();
    }

    /**
     * Sort position of a metric's aspect: the {@link QualityAspect} ordinal, with uncataloged
     * metrics after every real aspect.
     */
    public static int rank(@NotNull Metric metric) {
        QualityAspect aspect = aspectOf(metric);
        // With N aspects, an uncataloged metric gets N, one past the last ordinal N-1, so it sorts
        // last; reordering QualityAspect constants reorders the groups.
        return aspect == null ? QualityAspect.values().length : aspect.ordinal();
    }
}
