/*
 * Gives the plugin the full Kotlin metric list and three prebuilt profiles: line counts, file
 * counts and idioms. Each profile pairs an id with its metrics, and every call to
 * getPrebuiltProfiles builds new profile objects.
 */
package stau.metro.metrics.kotlin;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricProvider;
import stau.metro.core.PrebuiltMetricProfile;

/**
 * Kotlin metrics definition and prebuilt profiles provider.
 */
public class KotlinMetricProvider implements MetricProvider {

    private static PrebuiltMetricProfile createCodeSizeProfile() {
        return PrebuiltMetricProfile.of(
                "lines-of-code",
                KotlinMetrics.LINES_OF_KOTLIN_PROJECT,
                KotlinMetrics.LINES_OF_KOTLIN_MODULE
        );
    }

    private static PrebuiltMetricProfile createFileCountProfile() {
        return PrebuiltMetricProfile.of(
                "file-count",
                KotlinMetrics.NUM_KOTLIN_FILES_PROJECT,
                KotlinMetrics.NUM_KOTLIN_FILES_MODULE
        );
    }

    private static PrebuiltMetricProfile createKotlinIdiomsProfile() {
        return PrebuiltMetricProfile.of(
                "kotlin-idioms",
                KotlinMetrics.IDIOMS.toArray(Metric[]::new)
        );
    }

    @Override
    public @NotNull List<Metric> getMetrics() {
        // Returns an immutable copy, so callers cannot change the shared list.
        return List.copyOf(KotlinMetrics.ALL);
    }

    @Override
    public @NotNull List<PrebuiltMetricProfile> getPrebuiltProfiles() {
        return List.of(
                createCodeSizeProfile(),
                createFileCountProfile(),
                createKotlinIdiomsProfile()
        );
    }
}
