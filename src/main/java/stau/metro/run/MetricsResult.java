/*
 * Collects metric measurements for named elements as numerator/denominator fractions and derives
 * per-metric minimum, maximum, total and average values from them. Every row is addressed by one
 * string key that is shared by four stores: the sorted key set, the per-metric fractions, the
 * smart PSI pointers and the attached originals. When the same measured object arrives from two
 * distinct RowOrigins, keyFor gives each origin its own key from RowKeys and moves anything
 * already stored, so the stores stay aligned. Warning checks resolve one limit list per measured
 * metric from a MetricsProfile. Filtering and metric selection build fresh results by re-posting
 * raw fractions row by row.
 */
package stau.metro.run;

import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptances;
import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.profile.MetricsProfile;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;

public class MetricsResult {

    /**
     * Row keys, each mapped to itself, in natural string order. Every row iteration in this class
     * follows that order. As a naturally ordered TreeMap it rejects a null key, so posting a null
     * measured object throws.
     */
    private final Map<String, String> keys = new TreeMap<>();
    /**
     * Metrics in the order they were first posted, each with its elements' fractions. A second
     * post for the same metric and key replaces the first.
     */
    private final Map<Metric, Map<String, Fraction>> values = new LinkedHashMap<>();
    /**
     * Filled independently of the posted values, so a key can have a pointer or an original
     * without being a row in keys.
     */
    private final Map<String, SmartPsiElementPointer<?>> pointers = new HashMap<>();
    private final Map<String, Object> originals = new HashMap<>();
    /** Source of the first row a key was measured under; cleared on a clash. */
    private final Map<String, RowOrigin> origins = new HashMap<>();
    /** For a clashing key, each colliding row's source mapped to the key it now reports under. */
    private final Map<String, Map<RowOrigin, String>> clashes = new HashMap<>();

    /**
     * Posts value/1, so Fraction.value() later returns the value unchanged.
     */
    public void postValue(final Metric metric, final String measuredObject, final double value) {
        postValue(metric, measuredObject, value, 1.0);
    }

    /**
     * Record a measurement as a {@code numerator/denominator} fraction, so that ratio metrics
     * can be totalled over the whole corpus. For simple metrics pass a denominator of {@code 1}.
     */
    public void postValue(final Metric metric, final String measuredObject,
                          final double numerator, final double denominator) {
        final String key = canonicalKey(measuredObject);
        // Registers the row only once; later posts for other metrics leave keys as it is.
        keys.putIfAbsent(key, key);
        values.computeIfAbsent(metric, m -> new LinkedHashMap<>())
                .put(key, new Fraction(numerator, denominator));
    }

    /**
     * Reserve the key under which {@code origin}'s rows report: the bare {@code key} in the common
     * single-source case, or, once the same {@code key} is measured from a second source, keys
     * qualified per source (see {@link RowKeys}), with already-posted rows moved accordingly.
     */
    @NotNull
    String keyFor(@NotNull final String measuredObject, @Nullable final RowOrigin origin) {
        // Clash group for this bare key; it is non-null only after a second distinct origin has
        // been seen.
        Map<RowOrigin, String> existing = clashes.get(measuredObject);
        if (origin == null) {
            // Unscoped write: address the clashing row's current (qualified) key, so the
            // posted value lands next to the rest of that row's measurements.
            return existing == null ? measuredObject : existing.values().iterator().next();
        }
        if (existing == null) {
            final RowOrigin first = origins.putIfAbsent(measuredObject, origin);
            // Null means this is the first origin for the key; an equal origin is the same source
            // posting again. Both keep the bare key.
            if (first == null || first.equals(origin)) {
                return measuredObject;
            }
            // Second distinct source for the key: start a clash group holding the first row's key.
            origins.remove(measuredObject);
            existing = new LinkedHashMap<>();
            existing.put(first, measuredObject);
            clashes.put(measuredObject, existing);
        } else {
            final String own = existing.get(origin);
            // An origin already in the group reuses its assigned key without recomputing
            // qualifiers.
            if (own != null) return own;
        }
        // Re-qualify every colliding row within the clash group, moving anything already
        // posted so no earlier measurement is orphaned.
        final List<RowOrigin> group = new ArrayList<>(existing.keySet());
        group.add(origin);
        // Qualifiers are recomputed over the whole group, new origin included, so rows that
        // already have keys may get new ones. For example, the first source's row stops reporting
        // under the bare key and its posted values follow it to the qualified key.
        final Map<RowOrigin, String> qualifiers = RowKeys.qualifiers(group);
        final Map<String, String> moves = new HashMap<>();
        for (final Map.Entry<RowOrigin, String> entry : existing.entrySet()) {
            final String fresh = RowKeys.qualified(measuredObject, qualifiers.get(entry.getKey()));
            // Only keys that actually change are recorded as moves.
            if (!fresh.equals(entry.getValue())) {
                moves.put(entry.getValue(), fresh);
                entry.setValue(fresh);
            }
        }
        final String added = RowKeys.qualified(measuredObject, qualifiers.get(origin));
        existing.put(origin, added);
        // Runs after the group holds the new keys, so the stores end up under the same names the
        // group reports.
        rename(moves);
        return added;
    }

    /** Move every keyed store from the old to the new key, in one pass per store. */
    private void rename(final Map<String, String> moves) {
        // New names are collected and inserted only after all old names are removed. In a chain
        // such as A→B and B→C, the removal of B then cannot undo the insertion of B.
        final List<String> fresh = new ArrayList<>(moves.size());
        for (final Map.Entry<String, String> move : moves.entrySet()) {
            // Only keys that were actually registered are renamed, so a move never creates a row
            // that was not posted.
            if (keys.remove(move.getKey()) != null) fresh.add(move.getValue());
        }
        for (final String name : fresh) keys.put(name, name);
        for (final Map<String, Fraction> byKey : values.values()) moveEntries(byKey, moves);
        moveEntries(pointers, moves);
        moveEntries(originals, moves);
    }

    /**
     * Uses the same two-phase approach: it removes every old key first, then adds all moved
     * entries in one putAll. This keeps chained renames from overwriting each other.
     */
    private static <V> void moveEntries(final Map<String, V> byKey, final Map<String, String> moves) {
        final Map<String, V> moved = new HashMap<>();
        for (final Map.Entry<String, String> move : moves.entrySet()) {
            final V value = byKey.remove(move.getKey());
            if (value != null) moved.put(move.getValue(), value);
        }
        byKey.putAll(moved);
    }

    /**
     * Returns the stored key for an already-posted measured object, or the measured object itself
     * if it has not been posted yet.
     */
    String canonicalKey(final String measuredObject) {
        final String canonical = keys.get(measuredObject);
        return canonical != null ? canonical : measuredObject;
    }

    /**
     * A metric's measurement for one element: {@code numerator/denominator}. For a simple count the
     * denominator is {@code 1} and {@link #value()} is the count; for a ratio the pair is summed
     * over the corpus before dividing.
     */
    public record Fraction(double numerator, double denominator) {
        /**
         * A zero denominator gives null rather than infinity or NaN. For example, 3/0 gives null
         * and 0/4 gives 0.0.
         */
        public @Nullable Double value() {
            return denominator == 0 ? null : numerator / denominator;
        }
    }

    /**
     * Null both when nothing was posted for the pair and when the stored denominator is zero.
     */
    public @Nullable Double getValueForMetric(final Metric metric, final String measuredObject) {
        final Fraction fraction = getFractionForMetric(metric, measuredObject);
        return fraction == null ? null : fraction.value();
    }

    public @Nullable Fraction getFractionForMetric(final Metric metric, final String measuredObject) {
        final Map<String, Fraction> byKey = values.get(metric);
        return byKey == null ? null : byKey.get(measuredObject);
    }

    /**
     * Only keys registered through postValue or rename appear, sorted by string order.
     */
    public String[] getMeasuredObjects() {
        return keys.keySet().toArray(String[]::new);
    }

    /**
     * In the order in which each metric was first posted.
     */
    public Metric[] getMetrics() {
        return values.keySet().toArray(Metric.EMPTY_ARRAY);
    }

    /**
     * Only elements with a non-null value take part; null if there are none.
     */
    public @Nullable Double getMinimumForMetric(final Metric metric) {
        Double min = null;
        for (final Double value : valuesOf(metric)) {
            if (min == null || value < min) min = value;
        }
        return min;
    }

    public @Nullable Double getMaximumForMetric(final Metric metric) {
        Double max = null;
        for (final Double value : valuesOf(metric)) {
            if (max == null || value > max) max = value;
        }
        return max;
    }

    /**
     * Null unless {@link Metric#getAggregation()} is {@link Aggregation#SUM}.
     */
    public @Nullable Double getTotalForMetric(final Metric metric) {
        // An empty metric gives null rather than 0.
        if (metric.getAggregation() != Aggregation.SUM) return null;
        final List<Double> values = valuesOf(metric);
        return values.isEmpty() ? null : sum(values);
    }

    /**
     * The metric's headline value. {@link Aggregation#RATIO} pools the underlying fractions and
     * divides once, so it weights every element by its denominator.
     */
    public @Nullable Double getAverageForMetric(final Metric metric) {
        return switch (metric.getAggregation()) {
            case NONE -> null;
            // Sums numerators and denominators before dividing. For example, 1/1 and 0/9 pool to
            // 1/10 = 0.1, while the mean of the per-element values would be 0.5. Zero-denominator
            // fractions still add their numerator here, so 2/0 and 1/4 give 3/4.
            case RATIO -> {
                final Map<String, Fraction> byKey = values.get(metric);
                double numerator = 0;
                double denominator = 0;
                if (byKey != null) {
                    for (final Fraction fraction : byKey.values()) {
                        numerator += fraction.numerator();
                        denominator += fraction.denominator();
                    }
                }
                yield denominator == 0 ? null : numerator / denominator;
            }
            // A plain mean of the per-element values: 2, 4 and 9 give 5.0. Zero-denominator rows
            // are left out of both the sum and the count.
            case SUM, AVERAGE -> {
                final List<Double> values = valuesOf(metric);
                yield values.isEmpty() ? null : sum(values) / values.size();
            }
        };
    }

    /**
     * Builds a new map in that metric's posting order and leaves out rows whose denominator is
     * zero. Callers may change the returned map freely.
     */
    public @NotNull Map<String, Double> getValuesByElement(@NotNull final Metric metric) {
        final Map<String, Fraction> byKey = values.get(metric);
        final Map<String, Double> result = new LinkedHashMap<>();
        if (byKey != null) {
            for (final Map.Entry<String, Fraction> entry : byKey.entrySet()) {
                final Double value = entry.getValue().value();
                if (value != null) result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    private List<Double> valuesOf(final Metric metric) {
        return new ArrayList<>(getValuesByElement(metric).values());
    }

    private static double sum(final List<Double> values) {
        double total = 0;
        for (final Double value : values) total += value;
        return total;
    }

    /**
     * If the stored pointer already resolves to this exact element, the existing pointer is kept.
     * The element must be non-null, because its project is read to create the pointer.
     */
    public void setElementForMeasuredObject(final String measuredObject, final PsiElement element) {
        final SmartPsiElementPointer<?> existing = pointers.get(measuredObject);
        if (existing != null && existing.getElement() == element) return;
        pointers.put(measuredObject,
                SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element));
    }

    public @Nullable PsiElement getElementForMeasuredObject(final String measuredObject) {
        final SmartPsiElementPointer<?> pointer = pointers.get(measuredObject);
        // A smart pointer gives null once its element can no longer be restored, so this can be
        // null even when a pointer is stored.
        return pointer == null ? null : pointer.getElement();
    }

    public @Nullable SmartPsiElementPointer<?> getElementPointerForMeasuredObject(final String measuredObject) {
        return pointers.get(measuredObject);
    }

    public void setOriginalForMeasuredObject(final String measuredObject, final Object original) {
        originals.put(measuredObject, original);
    }

    public @Nullable Object getOriginalForMeasuredObject(final String measuredObject) {
        return originals.get(measuredObject);
    }

    /** Does any element have a warning-severity finding under this profile's thresholds? */
    public boolean hasWarnings(final MetricsProfile profile) {
        // Limits exist only for metrics that have posted values, so unmeasured metrics never raise
        // a warning.
        final Map<Metric, List<Limit>> limits = limitsOf(profile);
        for (final String key : keys.keySet()) {
            // Checks only this result, with no comparison result and nothing accepted.
            if (rowHasWarning(limits, key, null, Acceptances.NONE)) return true;
        }
        return false;
    }

    /** Was anything measured at all? */
    public boolean hasValues() {
        // True after any post at all, even if every denominator is zero.
        return !values.isEmpty();
    }

    /**
     * A copy of this result narrowed to the elements that carry a warning-severity finding under
     * this profile's thresholds. If {@code other} is given, a warning for the same key in
     * {@code other} also keeps this result's row. Each retained row carries every metric measured
     * for it; pointers and originals of dropped rows are not copied.
     */
    public MetricsResult filterRowsWithoutWarnings(final MetricsProfile profile) {
        return filterRowsWithoutWarnings(profile, null);
    }

    public MetricsResult filterRowsWithoutWarnings(final MetricsProfile profile, @Nullable final MetricsResult other) {
        return filterRowsWithoutWarnings(profile, other, Acceptances.NONE);
    }

    /**
     * As above, except that a value currently accepted in the baseline ({@code acceptances})
     * does not count as a finding — so a suppressed warning keeps its row out of view.
     */
    public MetricsResult filterRowsWithoutWarnings(final MetricsProfile profile,
                                                   @Nullable final MetricsResult other,
                                                   @NotNull final Acceptances acceptances) {
        final Map<Metric, List<Limit>> limits = limitsOf(profile);
        final MetricsResult result = new MetricsResult();
        for (final String key : keys.keySet()) {
            // A row is kept when its value here, or its value under the same key in other, is a
            // problem that acceptances do not cover.
            if (rowHasWarning(limits, key, other, acceptances)) {
                // Every metric of a kept row is copied, not just the metric that triggered the
                // warning.
                copyRowTo(result, key, metric -> true);
            }
        }
        return result;
    }

    /**
     * A view of this result with only the metrics {@code keep} selects recording on each row.
     * Rows that end up with no values are dropped entirely. Smart pointers and originals survive
     * only on kept rows.
     */
    public @NotNull MetricsResult withMetrics(@NotNull final Predicate<Metric> keep) {
        final MetricsResult result = new MetricsResult();
        for (final String key : keys.keySet()) {
            // copyRowTo posts nothing for a row with no selected metric, so that row does not
            // appear in the result.
            copyRowTo(result, key, keep);
        }
        return result;
    }

    private Map<Metric, List<Limit>> limitsOf(final MetricsProfile profile) {
        final Map<Metric, List<Limit>> limits = new HashMap<>();
        for (final Metric metric : values.keySet()) {
            // Each metric's limits are resolved once here and reused for every row.
            limits.put(metric, ThresholdResolver.warningLimits(profile.getMetricInstance(metric)));
        }
        return limits;
    }

    private boolean rowHasWarning(final Map<Metric, List<Limit>> limits, final String key, @Nullable final MetricsResult other, final Acceptances acceptances) {
        for (final Map.Entry<Metric, List<Limit>> entry : limits.entrySet()) {
            final Metric metric = entry.getKey();
            // The same limit list judges both this result's value and other's value, looked up
            // under the identical key string.
            if (isProblem(entry.getValue(), metric, key, getValueForMetric(metric, key), acceptances)
                    || (other != null && isProblem(entry.getValue(), metric, key, other.getValueForMetric(metric, key), acceptances))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isProblem(
            final List<Limit> limits,
            final Metric metric,
            final String key,
            @Nullable final Double value,
            final Acceptances acceptances
    ) {
        // The value may be null when the row has no usable measurement for this metric; the
        // resolver assesses it as given.
        final Assessment assessment = ThresholdResolver.assess(limits, value);
        // The acceptances check runs only for problem severities. An empty Acceptances skips
        // covers entirely. requireNonNull throws if a problem assessment carries no crossed limit.
        return assessment.severity().isProblem()
                && (acceptances.isEmpty()
                || !acceptances.covers(
                        metric,
                        key,
                        value,
                        Objects.requireNonNull(assessment.crossed())
                ));
    }

    private void copyRowTo(final MetricsResult target, final String key, final Predicate<Metric> keep) {
        // Ensures pointers and originals are copied only for rows that received at least one
        // metric.
        boolean copied = false;
        for (final Map.Entry<Metric, Map<String, Fraction>> entry : values.entrySet()) {
            final Fraction fraction = entry.getValue().get(key);
            if (fraction != null && keep.test(entry.getKey())) {
                // Re-post the raw pair — never the divided value — so a ratio metric survives
                // a filtered copy and can still be pooled correctly downstream.
                target.postValue(entry.getKey(), key, fraction.numerator(), fraction.denominator());
                copied = true;
            }
        }
        if (copied) {
            final SmartPsiElementPointer<?> pointer = pointers.get(key);
            // The pointer object itself is shared with the target, not re-created.
            if (pointer != null) target.pointers.put(key, pointer);
            final Object original = originals.get(key);
            if (original != null) target.originals.put(key, original);
        }
    }

    @Override
    public String toString() {
        // Lists the row keys in sorted order.
        return "MetricsResult" + keys.keySet();
    }
}
