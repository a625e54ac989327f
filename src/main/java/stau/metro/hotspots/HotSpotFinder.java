/*
 * Turns measured metric values into ranked hot spots. collect walks every level, metric and
 * element of a run, assesses each value against the profile's warning limits, and groups the
 * problem values as crossings per level and element. find runs collect on the current run and,
 * when one is given, on the previous run, then narrows the comparison to metrics that had limits
 * in both. It drops crossings covered by acceptances unless they are to be shown, labels each
 * remaining element NEW, WORSE or NONE against the earlier snapshot, and sorts the result. The
 * counts and flags a caller needs to tell an empty report apart are gathered last into the
 * HotSpotReport.
 */
package stau.metro.hotspots;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptance;
import stau.metro.baseline.Acceptances;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Builds a {@link HotSpotReport} from two measured snapshots: the current {@link MetricsRun} and
 * — optionally — the one before it. The profile is only read, never changed.
 *
 * <p>Crossings come from the profile's warning limits; hot spots are ordered by severity, worst
 * excess, number of crossings, level and element name.
 *
 * <p>The collect loop calls {@link ProgressManager#checkCanceled()} once per measured metric, so
 * a cancelled run stops early.
 */
public final class HotSpotFinder {

    // The order in which crossings within one element are listed: worst first.
    private static final Comparator<Crossing> WORST_FIRST =
        Comparator.comparing(Crossing::severity).reversed()
            .thenComparing(Comparator.<Crossing>comparingDouble(Crossing::excess).reversed())
            .thenComparing(crossing -> crossing.metric().getId());
    // The order hot spots are listed in: severity, worst excess, number of metrics, level, name.
    private static final Comparator<HotSpot> HOT_SPOT_ORDER =
        Comparator.comparing(HotSpot::severity).reversed()
            .thenComparing(Comparator.comparingDouble(HotSpot::maxExcess).reversed())
            .thenComparing(Comparator.comparingInt(HotSpot::count).reversed())
            .thenComparing(HotSpot::level)
            .thenComparing(HotSpot::element, StringUtil::naturalCompare);

    /**
     * Identifies one measured element in either snapshot. The same element name at two levels
     * gives two distinct keys, and record equality lets the key match across both maps.
     */
    private record Key(MetricLevel level, String element) {}

    /** Crossings of one snapshot plus the metrics thresholds are configured for in it. */
    private record Collected(Map<Key, List<Crossing>> crossings, Set<Metric> withThresholds) {}

    private HotSpotFinder() {}

    /**
     * Uses no acceptances and does not show accepted crossings, so every crossing is kept and
     * acceptedCount is always zero.
     */
    public static @NotNull HotSpotReport find(final @NotNull MetricsRun current,
                                              final @Nullable MetricsRun previous,
                                              final @NotNull MetricsProfile profile) {
        return find(current, previous, profile, Acceptances.NONE, false);
    }

    /**
     * Both snapshots are collected against the same profile, so their limits and assessments
     * match. One hot spot is built per current element that keeps at least one crossing. A null
     * previous gives Change.NONE everywhere, zero resolved and hasSnapshot false.
     */
    public static @NotNull HotSpotReport find(final @NotNull MetricsRun current,
                                              final @Nullable MetricsRun previous,
                                              final @NotNull MetricsProfile profile,
                                              final @NotNull Acceptances acceptances,
                                              final boolean showAccepted) {
        final Collected collectedNow = collect(current, profile);
        final Map<Key, List<Crossing>> now = collectedNow.crossings();
        final Set<Metric> withThresholds = collectedNow.withThresholds();
        // Without a previous run an empty Collected is used, so the intersection below comes out
        // empty and no metric is compared.
        final Collected collectedBefore = previous == null
            ? new Collected(new LinkedHashMap<>(), new HashSet<>())
            : collect(previous, profile);
        final Map<Key, List<Crossing>> before = collectedBefore.crossings();
        final Set<Metric> withThresholdsBefore = collectedBefore.withThresholds();

        // Trend only over metrics measured with thresholds in both snapshots — a metric gaining
        // thresholds between the runs must not read as "all elements went red".
        final Set<Metric> compared = new HashSet<>(withThresholds);
        compared.retainAll(withThresholdsBefore);
        final Map<Key, List<Crossing>> comparedBefore = restrict(before, compared);

        // Sized for the case of one hot spot per current element.
        final List<HotSpot> hotSpots = new ArrayList<>(now.size());
        int accepted = 0;
        for (Map.Entry<Key, List<Crossing>> entry : now.entrySet()) {
            final Key key = entry.getKey();
            // An element counts as accepted when every one of its crossings is covered.
            final Map<Metric, Acceptance> found = acceptancesOf(acceptances, key.element(), entry.getValue());
            // found must be non-empty, so an element with no acceptances is never counted. The
            // count is taken before filtering, so it is the same whether or not showAccepted is
            // set.
            if (!found.isEmpty() && entry.getValue().stream().allMatch(crossing -> covered(found, crossing))) {
                accepted++;
            }
            // Unless accepted crossings are shown, covered crossings are dropped before the change
            // is computed.
            final List<Crossing> kept = showAccepted
                ? entry.getValue()
                : entry.getValue().stream().filter(crossing -> !covered(found, crossing)).toList();
            // When accepted crossings are hidden, an element whose every crossing is covered drops
            // out of the list entirely.
            if (kept.isEmpty()) continue;
            final List<Crossing> crossings = kept.stream().sorted(WORST_FIRST).toList();
            // Only crossings of compared metrics feed the trend. With limits on A in both runs and
            // on B only now, an element crossing only B gets an empty list here and therefore
            // Change.NONE, not NEW.
            final List<Crossing> keptCompared = kept.stream()
                                                    .filter(crossing -> compared.contains(crossing.metric()))
                                                    .toList();
            // The change is computed from kept crossings, so a hidden accepted crossing cannot
            // make an element WORSE.
            final Change change = previous == null
                ? Change.NONE
                : change(keptCompared.isEmpty() ? null : keptCompared, comparedBefore.get(key));
            // Acceptances are narrowed to the metrics of kept crossings. With showAccepted false,
            // this leaves only acceptances that did not cover their crossing.
            final Map<Metric, Acceptance> ofKept = new HashMap<>(found);
            ofKept.keySet().retainAll(kept.stream().map(Crossing::metric).toList());
            hotSpots.add(new HotSpot(key.level(), key.element(), crossings, change, ofKept));
        }
        // Sorting waits until every HotSpot exists, because HOT_SPOT_ORDER reads severity,
        // maxExcess and count from the finished records.
        hotSpots.sort(HOT_SPOT_ORDER);

        // Uses the restricted earlier map, so an element that was red before only on a metric
        // without limits now is not counted. Keys are checked against now before acceptance
        // filtering, so an element still crossing but hidden as accepted is not resolved.
        final int resolved = countResolved(comparedBefore, now);
        final int elementCount = elementCount(current);
        final boolean hasThresholds = !withThresholds.isEmpty();
        // Whether the profile configures any enabled threshold at all, measured or not.
        final boolean profileHasThresholds = hasEnabledThresholds(profile, null);
        // Whether enabled thresholds exist on metrics that the stored run only calculated.
        final Set<Metric> calculated = current.getCalculatedMetrics();
        // When the run reports no calculated set, needsRecalculation is false.
        final boolean needsRecalculation =
            calculated != null && hasEnabledThresholds(profile, calculated);
        return new HotSpotReport(List.copyOf(hotSpots), elementCount, hasThresholds,
                                 profileHasThresholds, needsRecalculation, previous != null,
                                 resolved, accepted, showAccepted);
    }

    // The acceptances found for the element's crossings, keyed by metric. Looked up by element
    // only, not by level.
    private static Map<Metric, Acceptance> acceptancesOf(final Acceptances acceptances,
                                                         final String element,
                                                         final List<Crossing> crossings) {
        // With no acceptances at all, an immutable empty map is returned; callers only read it.
        if (acceptances.isEmpty()) return Map.of();
        final Map<Metric, Acceptance> found = new HashMap<>();
        for (Crossing crossing : crossings) {
            final Acceptance acceptance = acceptances.get(crossing.metric(), element);
            if (acceptance != null) found.put(crossing.metric(), acceptance);
        }
        return found;
    }

    private static boolean covered(final Map<Metric, Acceptance> found, final Crossing crossing) {
        final Acceptance acceptance = found.get(crossing.metric());
        // A crossing is covered only if an acceptance exists for its metric and Acceptances.covers
        // accepts the crossing's value and limit.
        return acceptance != null && Acceptances.covers(acceptance, crossing.value(), crossing.limit());
    }

    // Hot spots of the compared snapshot that are no hot spot any more.
    private static int countResolved(final Map<Key, List<Crossing>> comparedBefore,
                                     final Map<Key, List<Crossing>> now) {
        // Example: earlier keys X and Y and current keys Y and Z leave only X missing now, giving
        // 1.
        int resolved = 0;
        for (Key key : comparedBefore.keySet()) {
            if (!now.containsKey(key)) resolved++;
        }
        return resolved;
    }

    /**
     * Sums measured objects over every level, so an element measured at two levels counts twice.
     */
    private static int elementCount(final MetricsRun run) {
        int elementCount = 0;
        for (MetricLevel level : MetricLevel.values()) {
            elementCount += run.getResults(level).getMeasuredObjects().length;
        }
        return elementCount;
    }

    // Whether the profile has an enabled instance with effective limits. A non-null
    // {@code calculated} set excludes the instances of the metrics it contains; a null set
    // excludes nothing.
    private static boolean hasEnabledThresholds(final MetricsProfile profile,
                                                final @Nullable Set<Metric> calculated) {
        // An instance counts only when it is enabled, is not excluded by calculated, and
        // ThresholdResolver.effectiveLimits returns at least one limit.
        return profile.getMetricInstances().stream()
                      .anyMatch(instance -> instance.isEnabled()
                          && (calculated == null || !calculated.contains(instance.getMetric()))
                          && !ThresholdResolver.effectiveLimits(instance).isEmpty());
    }

    private static Map<Key, List<Crossing>> restrict(final Map<Key, List<Crossing>> crossings,
                                                     final Set<Metric> metrics) {
        return keep(crossings, crossing -> metrics.contains(crossing.metric()));
    }

    /**
     * The LinkedHashMap keeps the input order. Keys whose filtered list becomes empty are dropped,
     * so the result holds only elements that still have a crossing.
     */
    private static Map<Key, List<Crossing>> keep(final Map<Key, List<Crossing>> crossings,
                                                 final Predicate<Crossing> test) {
        final Map<Key, List<Crossing>> kept = new LinkedHashMap<>();
        for (Map.Entry<Key, List<Crossing>> entry : crossings.entrySet()) {
            final List<Crossing> list = entry.getValue().stream().filter(test).toList();
            if (!list.isEmpty()) kept.put(entry.getKey(), list);
        }
        return kept;
    }

    /**
     * Levels are visited in MetricLevel.values() order and elements in getMeasuredObjects order.
     * The LinkedHashMap keeps the first-seen order of each key, which is the order find iterates
     * in.
     */
    private static Collected collect(final MetricsRun run, final MetricsProfile profile) {
        final Map<Key, List<Crossing>> crossings = new LinkedHashMap<>();
        final Set<Metric> withThresholds = new HashSet<>();
        for (MetricLevel level : MetricLevel.values()) {
            final MetricsResult results = run.getResults(level);
            final String[] elements = results.getMeasuredObjects();
            for (Metric metric : results.getMetrics()) {
                final List<Limit> limits = ThresholdResolver.warningLimits(profile.getMetricInstance(metric));
                // Metrics without warning limits are neither assessed nor recorded, so they never
                // appear in withThresholds and never enter the trend comparison.
                if (limits.isEmpty()) continue;
                withThresholds.add(metric);
                // Checked once per metric that has limits, before its element loop. A cancelled
                // run throws from here and find returns nothing.
                ProgressManager.checkCanceled();
                for (String element : elements) {
                    final Double value = results.getValueForMetric(metric, element);
                    final Assessment assessment = ThresholdResolver.assess(limits, value);
                    // Only problem severities become crossings. The crossed limit is then
                    // required, and requireNonNull throws if an assessment reports a problem
                    // without one.
                    if (!assessment.severity().isProblem()) continue;
                    final Limit limit = Objects.requireNonNull(assessment.crossed());
                    crossings.computeIfAbsent(new Key(level, element), key -> new ArrayList<>())
                             .add(new Crossing(metric, value.doubleValue(), limit, assessment.severity(),
                                               Crossing.excess(value.doubleValue(), limit)));
                }
            }
        }
        return new Collected(crossings, withThresholds);
    }

    /**
     * An empty list yields Severity.NONE.
     */
    private static Severity worst(final List<Crossing> crossings) {
        return crossings.stream()
                        .map(Crossing::severity)
                        .max(Comparator.naturalOrder())
                        .orElse(Severity.NONE);
    }

    // A null {@code now} means no compared crossing remains: that is no regression.
    private static Change change(final @Nullable List<Crossing> now,
                                 final @Nullable List<Crossing> before) {
        // An element with compared crossings now but none before is NEW.
        if (now == null) return Change.NONE;
        if (before == null) return Change.NEW;
        // WORSE when the worst severity rises or the number of compared crossings grows. Example:
        // one crossing before and two now at the same worst severity gives WORSE. Equal or fewer
        // crossings at an equal or lower worst severity give NONE.
        return worst(now).compareTo(worst(before)) > 0 || now.size() > before.size()
            ? Change.WORSE : Change.NONE;
    }
}
