/*
 * Holds a named set of metric ids with no duplicates, and looks up its display name and its
 * question in the message bundle under profile.<id>.name and profile.<id>.question. A profile is
 * built either with the constructor followed by addMetric calls, or with of(...), which adds each
 * given metric's id in argument order. The static helpers need only an id, so callers can label or
 * sort profiles without an instance. displayRank sorts by DISPLAY_ORDER.
 */
package stau.metro.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetricHelpBundle;

/**
 * A curated set of metrics, named for a question the developer is trying to answer.
 */
public class PrebuiltMetricProfile {

    public static final @NonNls String QUICK_HEALTH_CHECK = "quick-health-check";

    /**
     * The order the profiles are offered in.
     */
    public static final List<String> DISPLAY_ORDER = List.of(
            QUICK_HEALTH_CHECK,
            "complexity", "lines-of-code", "dependencies", "junit-testing",
            "javadoc-coverage", "martin-packaging", "chidamber-kemerer", "mood",
            "kotlin-idioms",
            "class-count", "file-count");

    private final String id;
    /**
     * A HashSet, so iterating it does not follow the order in which metrics were added.
     */
    private final Set<String> metricIds = new HashSet<>();

    /** @param id {@code profile.<id>.name} and {@code profile.<id>.question} in the bundle */
    public PrebuiltMetricProfile(@NotNull @NonNls String id) {
        this.id = id;
    }

    /**
     * Builds a profile directly from the metrics it contains.
     *
     * @param id the profile id ({@code profile.<id>.name} and {@code profile.<id>.question} in the bundle)
     */
    public static @NotNull PrebuiltMetricProfile of(@NotNull @NonNls String id, @NotNull Metric... metrics) {
        PrebuiltMetricProfile profile = new PrebuiltMetricProfile(id);
        for (Metric metric : metrics) {
            profile.addMetric(metric.getId());
        }
        return profile;
    }

    public void addMetric(@NotNull @NonNls String metricId) {
        // Set.add returns false for an id that is already present, so adding the same id twice
        // fails loudly instead of being ignored; of(...) given the same metric twice fails the
        // same way.
        if (!metricIds.add(metricId)) {
            throw new AssertionError("Profile already contains '" + metricId + "'");
        }
    }

    public @NotNull @NonNls String getId() {
        return id;
    }

    public @NotNull @Nls String getProfileName() {
        return nameFor(id);
    }

    public static @NotNull @Nls String nameFor(@NotNull @NonNls String id) {
        String name = MetricHelpBundle.find("profile." + id + ".name");
        // When the bundle has no name key, the raw id is returned, so a label is never null.
        return name != null ? name : id;
    }

    /** {@link #nameFor(String)} in {@code locale}. */
    public static @NotNull @Nls String nameFor(@NotNull @NonNls String id, @NotNull Locale locale) {
        String name = MetricHelpBundle.find("profile." + id + ".name", locale);
        return name != null ? name : id;
    }

    /** Display rank for {@code id} — {@link #DISPLAY_ORDER}'s index, or last for an unlisted id. */
    public static int displayRank(@Nullable String id) {
        // For example, "complexity" gives 1. A null or unlisted id gives DISPLAY_ORDER.size(),
        // which is 12, and sorts after every listed profile. All unlisted ids share that rank, so
        // their order among themselves is left to the caller.
        int index = id == null ? -1 : DISPLAY_ORDER.indexOf(id);
        return index < 0 ? DISPLAY_ORDER.size() : index;
    }

    /**
     * The question a profile answers — {@code profile.<id>.question}.
     *
     * <p>Optional, so it is nullable.</p>
     */
    public static @Nullable @Nls String questionFor(@NotNull @NonNls String id) {
        return MetricHelpBundle.find("profile." + id + ".question");
    }

    /** An unmodifiable view of the member metric ids. */
    public Set<String> getMetricIds() {
        // The view wraps the live set, so later addMetric calls show through it.
        return Collections.unmodifiableSet(metricIds);
    }
}
