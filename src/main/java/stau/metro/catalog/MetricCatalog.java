/*
 * Holds the bundled catalog, parsed once on first use by MetricCatalogLoader, and answers lookups
 * by metric id through an index built in the constructor. Any loading failure is logged and leaves
 * an empty catalog, in which every lookup returns null. Only the Metric overload of conceptFor
 * logs misses; the String overload and thresholdsFor stay silent.
 */
package stau.metro.catalog;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/**
 * Read-only index of the bundled metrics catalog ({@code /catalog/metrics-catalog.xml}). Metrics
 * without an entry degrade gracefully — lookups return {@code null}, and a metric missing from
 * {@link #conceptFor(Metric)} is logged once.
 */
public final class MetricCatalog {

    private static final Logger LOG = Logger.getInstance(MetricCatalog.class);

    @NonNls
    private static final String RESOURCE = "/catalog/metrics-catalog.xml";

    /** Initialization-on-demand holder: lazy, thread-safe, no memory-model subtleties. */
    private static final class Holder {
        /**
         * The nested class is initialized only on the first getInstance call, so the resource is
         * read and parsed once per class loader.
         */
        static final MetricCatalog BUNDLED = new MetricCatalog(loadBundledCatalog());
    }

    private final List<MetricConcept> concepts;
    private final Map<String, MetricConcept> byMetricId;
    /**
     * add returns true only for the first caller per id, so each missing metric is warned about
     * once even with concurrent lookups.
     */
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    /**
     * Package-private, so code in this package can build a catalog from an explicit list instead
     * of the bundled resource.
     */
    MetricCatalog(@NotNull List<MetricConcept> concepts) {
        this.concepts = List.copyOf(concepts);
        HashMap<String, MetricConcept> index = new HashMap<>();
        for (MetricConcept concept : concepts) {
            for (String metricId : concept.metricIds()) {
                // The loader rejects a metric id in two concepts; a list passed here directly with
                // such a duplicate keeps the last concept.
                index.put(metricId, concept);
            }
        }
        // The map is not modified after construction, which is why lookups need no locking.
        byMetricId = index;
    }

    public static @NotNull MetricCatalog getInstance() {
        return Holder.BUNDLED;
    }

    private static List<MetricConcept> loadBundledCatalog() {
        try (InputStream stream = MetricCatalog.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                LOG.error("Metrics catalog not found: " + RESOURCE);
                // A missing resource degrades to an empty catalog instead of failing class
                // initialization.
                return List.of();
            }
            return MetricCatalogLoader.load(stream);
        } catch (IOException | CatalogFormatException e) {
            // Parse and validation errors are logged the same way and also yield an empty catalog.
            LOG.error(e);
            return List.of();
        }
    }

    public @NotNull List<MetricConcept> concepts() {
        return concepts;
    }

    /** The concept of a metric, or {@code null} when uncataloged. Logs once per such metric. */
    public @Nullable MetricConcept conceptFor(@NotNull Metric metric) {
        MetricConcept concept = byMetricId.get(metric.getId());
        if (concept == null && reportedMissing.add(metric.getId())) {
            LOG.warn("No catalog entry for metric " + metric.getId());
        }
        return concept;
    }

    public @Nullable MetricConcept conceptFor(@NotNull String metricId) {
        return byMetricId.get(metricId);
    }

    /** Concept-level defaults for a metric; {@code null} when uncataloged. */
    public @Nullable Thresholds thresholdsFor(@NotNull Metric metric) {
        MetricConcept concept = byMetricId.get(metric.getId());
        return concept == null ? null : concept.thresholdsFor(metric.getId());
    }

    /** Concepts grouped by aspect, each group in catalog order. */
    public @NotNull Map<QualityAspect, List<MetricConcept>> conceptsByAspect() {
        EnumMap<QualityAspect, List<MetricConcept>> grouped = new EnumMap<>(QualityAspect.class);
        for (MetricConcept concept : concepts) {
            // EnumMap iterates in aspect ordinal order; aspects without concepts have no key at
            // all.
            grouped.computeIfAbsent(concept.aspect(), a -> new ArrayList<>()).add(concept);
        }
        // A fresh map is built on every call, and both the lists and the map are wrapped
        // read-only.
        grouped.replaceAll((aspect, list) -> Collections.unmodifiableList(list));
        return Collections.unmodifiableMap(grouped);
    }
}
