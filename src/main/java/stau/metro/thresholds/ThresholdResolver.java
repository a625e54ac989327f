/*
 * Turns a metric instance's threshold settings into concrete limits and grades values against
 * them. effectiveLimits combines profile custom values with catalog reference values, then
 * withoutInvertedReferences drops a reference limit that conflicts with a profile limit on the
 * same side. assess picks the most severe limit a value crosses and returns an Assessment with the
 * full limit list. referenceValue supplies catalog thresholds, but only for the side that matches
 * the concept's direction.
 */
package stau.metro.thresholds;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.catalog.Thresholds;
import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;

public final class ThresholdResolver {
    private ThresholdResolver() {}

    /**
     * Visits every side and level pair. A Custom setting yields a PROFILE limit, an Inherit
     * setting yields a REFERENCE limit when the catalog has one, and any other setting adds
     * nothing.
     */
    public static @NotNull List<Limit> effectiveLimits(@NotNull MetricInstance instance) {
        Metric metric = instance.getMetric();
        List<Limit> limits = new ArrayList<>(4);
        for (Side side : Side.values()) {
            for (ThresholdLevel level : ThresholdLevel.values()) {
                ThresholdSetting setting = instance.getThreshold(side, level);
                if (setting instanceof ThresholdSetting.Custom custom) {
                    // Profile values for ratio metrics are percentages and are scaled to
                    // fractions, so a custom 75 becomes 0.75. Reference values are used unscaled.
                    double value = isRatio(metric) ? custom.value() / 100.0 : custom.value();
                    limits.add(new Limit(side, level, value, Source.PROFILE));
                } else if (setting instanceof ThresholdSetting.Inherit) {
                    Double reference = referenceValue(metric, side, level);
                    if (reference != null) {
                        limits.add(new Limit(side, level, reference, Source.REFERENCE));
                    }
                }
            }
        }
        return withoutInvertedReferences(limits);
    }

    /*
     * When a reference limit and a profile limit on the same side are out of order (the error value
     * does not cross the warning value), the reference limit is dropped and the profile limit kept.
     * A pair of limits from the same source is left as it is.
     */
    static @NotNull List<Limit> withoutInvertedReferences(@NotNull List<Limit> limits) {
        List<Limit> kept = new ArrayList<>(limits);
        for (Side side : Side.values()) {
            Limit warning = find(limits, side, ThresholdLevel.WARNING);
            Limit error = find(limits, side, ThresholdLevel.ERROR);
            if (warning != null && error != null && warning.source() != error.source()
                    && !side.isCrossedBy(error.value(), warning.value())) {
                // Of a mixed pair, whichever limit came from REFERENCE is removed, and the profile
                // limit stays.
                kept.remove(warning.source() == Source.REFERENCE ? warning : error);
            }
        }
        return List.copyOf(kept);
    }

    /**
     * Returns the first matching limit. effectiveLimits adds at most one limit per side and level.
     */
    private static @Nullable Limit find(List<Limit> limits, Side side, ThresholdLevel level) {
        for (Limit limit : limits) {
            if (limit.side() == side && limit.level() == level) {
                return limit;
            }
        }
        return null;
    }

    public static @NotNull List<Limit> warningLimits(@Nullable MetricInstance instance) {
        // A null instance yields no limits, which assess turns into NONE.
        return instance == null ? List.of() : effectiveLimits(instance);
    }

    public static @NotNull Assessment assess(@NotNull MetricInstance instance, @Nullable Double value) {
        // A missing or NaN value cannot be graded, so it gets NONE rather than OK.
        if (value == null || value.isNaN()) {
            return Assessment.NONE;
        }
        return assess(warningLimits(instance), value);
    }

    public static @NotNull Assessment assess(@NotNull List<Limit> limits, @Nullable Double value) {
        // An empty limit list also gives NONE: with nothing to compare against, the value is
        // neither OK nor a problem.
        if (value == null || value.isNaN() || limits.isEmpty()) {
            return Assessment.NONE;
        }
        Limit crossed = null;
        for (Limit limit : limits) {
            if (!limit.side().isCrossedBy(value, limit.value())) {
                continue;
            }
            // An ERROR limit replaces a WARNING one, but otherwise the first crossed limit stays.
            // If a value crosses both the warning and the error limit, the error wins whatever the
            // list order.
            boolean better = crossed == null
                    || (limit.level() == ThresholdLevel.ERROR && crossed.level() == ThresholdLevel.WARNING);
            if (better) {
                crossed = limit;
            }
        }
        // OK means limits existed and none was crossed.
        Severity severity = crossed == null ? Severity.OK
                : (crossed.level() == ThresholdLevel.ERROR ? Severity.ERROR : Severity.WARNING);
        return new Assessment(severity, crossed, limits);
    }

    public static @Nullable Double referenceValue(@NotNull Metric metric,
                                                  @NotNull Side side, @NotNull ThresholdLevel level) {
        MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric.getId());
        // Only concepts with a direction get reference values, and only on the matching side. For
        // example, HIGHER_IS_WORSE gives values on ABOVE only and null for BELOW.
        if (concept == null || referenceSide(concept) != side) {
            return null;
        }
        Thresholds thresholds = concept.thresholdsFor(metric.getId());
        if (thresholds == null) {
            return null;
        }
        return level == ThresholdLevel.WARNING ? thresholds.warn() : thresholds.error();
    }

    private static @Nullable Side referenceSide(MetricConcept concept) {
        return switch (concept.direction()) {
            case HIGHER_IS_WORSE -> Side.ABOVE;
            case HIGHER_IS_BETTER -> Side.BELOW;
            // A neutral concept has no side, so referenceValue returns null for both sides.
            case NEUTRAL -> null;
        };
    }

    private static boolean isRatio(Metric metric) {
        return metric.getAggregation() == Aggregation.RATIO;
    }
}
