/*
 * Keeps an immutable set of acceptances keyed by element and metric, and answers whether a newly
 * measured value is still covered by what was accepted. Every change (of, with, withBaselineOf,
 * without) copies the current map, edits the copy and wraps an unmodifiable copy in a new
 * instance, returning this or NONE where nothing is left or nothing changed. withBaselineOf walks
 * a metrics run level by level and metric by metric, using the profile's warning limits to decide
 * which values are problems. all() supplies the sorted order that XML output relies on.
 */
package stau.metro.baseline;

import com.intellij.openapi.progress.ProgressManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;

/**
 * The accepted problems: at most one {@link Acceptance} per element and metric.
 *
 * <p>Immutable: adding or removing acceptances returns a new object.
 */
public final class Acceptances {

    /** No problem has been accepted. */
    public static final Acceptances NONE = new Acceptances(Map.of());

    /**
     * Used by all() and so by toString and the XML writer; element first, then metric ID, which
     * keeps the output stable from one run to the next.
     */
    static final Comparator<Acceptance> ORDER = Comparator.comparing(Acceptance::element)
            .thenComparing(Acceptance::metricId);

    /**
     * Always an unmodifiable map from Map.of or Map.copyOf, so an instance cannot change after
     * construction and can be shared.
     */
    private final Map<Acceptance.Key, Acceptance> byKey;

    /**
     * Private so that every instance is built from an unmodifiable map by the factory and change
     * methods.
     */
    private Acceptances(@NotNull Map<Acceptance.Key, Acceptance> byKey) {
        this.byKey = byKey;
    }

    /** The acceptances of a collection; a later one replaces an earlier one of the same element and metric. */
    public static @NotNull Acceptances of(@NotNull Collection<Acceptance> acceptances) {
        // All empty inputs share the NONE instance.
        if (acceptances.isEmpty()) {
            return NONE;
        }
        Map<Acceptance.Key, Acceptance> byKey = new HashMap<>();
        for (Acceptance acceptance : acceptances) {
            // put replaces, so the last entry wins: acceptances of element "A" and metric "m" with
            // values 3 and then 5 leave only the one with 5.
            byKey.put(acceptance.key(), acceptance);
        }
        // Map.copyOf yields an unmodifiable map whose iteration order is unspecified, which is why
        // all() sorts.
        return new Acceptances(Map.copyOf(byKey));
    }

    /** Whether no problem has been accepted at all. */
    public boolean isEmpty() {
        return byKey.isEmpty();
    }

    /** The number of accepted problems. */
    public int size() {
        return byKey.size();
    }

    /**
     * All acceptances in a deterministic order.
     *
     * @return the acceptances sorted by element, then by metric
     */
    public @NotNull List<Acceptance> all() {
        // Sorts on every call; the result is a fresh unmodifiable list and costs O(n log n).
        return byKey.values().stream().sorted(ORDER).toList();
    }

    /**
     * The acceptance with the given key.
     *
     * @return the acceptance, or {@code null} when no value of the element has been accepted
     *         for the metric
     */
    public @Nullable Acceptance get(@NotNull Acceptance.Key key) {
        return byKey.get(key);
    }

    /** The acceptance of an element and metric. */
    public @Nullable Acceptance get(@NotNull Metric metric, @NotNull String element) {
        // The emptiness check only skips building a key when there is nothing to look up.
        return byKey.isEmpty() ? null : byKey.get(Acceptance.Key.of(metric, element));
    }

    /**
     * Whether the acceptance of an element and metric admits a value that has crossed the
     * given limit.
     */
    public boolean covers(@NotNull Metric metric, @NotNull String element, double value, @NotNull Limit crossed) {
        Acceptance acceptance = get(metric, element);
        // An element and metric without an acceptance are never covered.
        return acceptance != null && covers(acceptance, value, crossed);
    }

    /**
     * Whether an acceptance admits a value: the value must not be NaN and must not cross the
     * limit's side further than the accepted value does.
     */
    public static boolean covers(@NotNull Acceptance acceptance, double value, @NotNull Limit crossed) {
        // NaN is never covered. Otherwise the accepted value is passed as the bound to the crossed
        // limit's side, so the same direction test the limit uses decides whether the new value
        // has gone beyond what was accepted.
        return !Double.isNaN(value) && !crossed.side().isCrossedBy(value, acceptance.value());
    }

    /**
     * Adds acceptances; one of the same element and metric replaces its predecessor.
     *
     * @return the extended acceptances, or {@code this} when there have been none to add
     */
    public @NotNull Acceptances with(@NotNull Collection<Acceptance> added) {
        // Returning this keeps identity, so callers can tell that nothing changed.
        if (added.isEmpty()) {
            return this;
        }
        // Starts from the current entries; an added acceptance of an existing key replaces it,
        // including its reason.
        Map<Acceptance.Key, Acceptance> byKey = new HashMap<>(this.byKey);
        for (Acceptance acceptance : added) {
            byKey.put(acceptance.key(), acceptance);
        }
        return new Acceptances(Map.copyOf(byKey));
    }

    /**
     * Accepts all problems of a run in one step: every element whose value for a metric with
     * warning limits in the profile is assessed as a problem is accepted with its current
     * value, keeping the reason of an earlier acceptance. Acceptances of values that are no
     * longer a problem are removed.
     *
     * @return the new baseline and the number of accepted problems
     */
    public @NotNull Acceptances.Baseline withBaselineOf(@NotNull MetricsRun run, @NotNull MetricsProfile profile) {
        // Starts from the current entries, so acceptances of metrics or elements this run does not
        // touch survive unchanged and earlier reasons stay available.
        Map<Acceptance.Key, Acceptance> byKey = new HashMap<>(this.byKey);
        int accepted = 0;
        // Every level's results are visited, so one call covers the whole run.
        for (MetricLevel level : MetricLevel.values()) {
            MetricsResult results = run.getResults(level);
            String[] elements = results.getMeasuredObjects();
            for (Metric metric : results.getMetrics()) {
                // Metrics without warning limits are skipped entirely; their existing acceptances
                // are neither updated nor removed.
                List<Limit> limits = ThresholdResolver.warningLimits(profile.getMetricInstance(metric));
                if (limits.isEmpty()) {
                    continue;
                }
                // Checked once per metric so that a cancelled progress indicator stops long runs
                // between metrics.
                ProgressManager.checkCanceled();
                for (String element : elements) {
                    Double value = results.getValueForMetric(metric, element);
                    // An element without a value for this metric keeps whatever acceptance it had.
                    if (value == null) {
                        continue;
                    }
                    Acceptance.Key key = Acceptance.Key.of(metric, element);
                    Assessment assessment = ThresholdResolver.assess(limits, value);
                    if (!assessment.severity().isProblem()) {
                        // No longer a problem: drop its acceptance.
                        byKey.remove(key);
                        continue;
                    }
                    // The current value replaces the accepted one while the previous reason
                    // carries over.
                    Acceptance previous = byKey.get(key);
                    byKey.put(key, new Acceptance(metric, element, value,
                            previous == null ? null : previous.reason()));
                    // Counts every problem found in this run, both new and re-accepted ones, so it
                    // is not the baseline's size. For example, with A already accepted and still a
                    // problem, B newly a problem and C fixed, accepted is 2 and C's entry is
                    // dropped.
                    ++accepted;
                }
            }
        }
        // An emptied baseline collapses to NONE, matching the other factories.
        return new Baseline(byKey.isEmpty() ? NONE : new Acceptances(Map.copyOf(byKey)), accepted);
    }

    /**
     * The result of accepting the problems of a run: the new baseline and the number of
     * accepted problems.
     */
    public record Baseline(@NotNull Acceptances acceptances, int accepted) {
    }

    /**
     * The acceptances without the problems with the given keys.
     *
     * @return the reduced acceptances — {@code this} when no key has been found, and {@link #NONE} when the last acceptance has been removed
     */
    public @NotNull Acceptances without(@NotNull Collection<Acceptance.Key> removed) {
        Map<Acceptance.Key, Acceptance> byKey = new HashMap<>(this.byKey);
        removed.forEach(byKey::remove);
        // Because removal only shrinks the map, equal sizes mean no key was present, and this is
        // returned.
        return byKey.size() == this.byKey.size() ? this
                : byKey.isEmpty() ? NONE : new Acceptances(Map.copyOf(byKey));
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the entries, not on identity or insertion order.
        return other instanceof Acceptances otherAcceptances && byKey.equals(otherAcceptances.byKey);
    }

    @Override
    public int hashCode() {
        return byKey.hashCode();
    }

    @Override
    public String toString() {
        // Uses all() so the text is deterministic.
        return "Acceptances" + all();
    }
}
