/*
 * Picks, from the metrics a provider supplies, those whose catalog concept is marked essential,
 * and adds their ids to a prebuilt profile.
 */
package stau.metro.profile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.core.Metric;
import stau.metro.core.PrebuiltMetricProfile;

/**
 * Builds the pre-built Quick Health Check metric profile from the Metric Catalog's
 * essential metrics.
 */
public final class QuickHealthCheckProfile {

    private QuickHealthCheckProfile() {
    }

    /**
     * The Quick Health Check profile: every catalog-declared essential metric the
     * provider actually contains — declared essentials that no provider metric
     * instantiates are dropped.
     */
    public static @NotNull PrebuiltMetricProfile create(final @NotNull List<Metric> providerMetrics) {
        final var profile = new PrebuiltMetricProfile("quick-health-check");
        final MetricCatalog catalog = MetricCatalog.getInstance();
        // Ids are added in provider order; metrics without a catalog concept are skipped, so
        // essentials the provider lacks never appear.
        for (final Metric metric : providerMetrics) {
            final MetricConcept concept = catalog.conceptFor(metric.getId());
            if (concept != null && concept.essential()) {
                profile.addMetric(metric.getId());
            }
        }
        return profile;
    }
}
