/*
 * Builds one JSON document for a metrics run by walking it in a fixed order: a format header, run
 * metadata, the metric registry, per-level measurement tables when the tier has tables, and the
 * hot-spot summary when a report was computed. The hot-spot report is computed once in export and
 * shared by two writers: the registry writer, which filters by it under the summary tier, and the
 * summary writer. Metrics are sorted by id at every level, so output order does not depend on the
 * order the run holds them in. All output goes through one JsonWriter, so every helper must leave
 * the objects and arrays it opens balanced.
 */
package stau.metro.export;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.run.PluginVersion;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Serialises a {@link MetricsRun} as a self-contained, versioned JSON
 * document.
 *
 * <p>The {@link ExportContent tier} selects how much is embedded: {@code all}
 * carries every measured cell, {@code metrics} only the metric registry
 * with thresholds, {@code summary} the hot-spot report of
 * {@link stau.metro.hotspots.HotSpotFinder} plus the metrics it crosses.
 * Measurement severities are resolved against the profile's instances.
 */
public class JsonExporter implements Exporter {
    /** Format identifier written to the document. */
    @NonNls
    public static final String FORMAT_NAME = "stau-metro";

    /** Format version written to the document. */
    public static final int FORMAT_VERSION = 1;

    private final MetricsRun run;
    /**
     * Consulted both for each metric's effective threshold limits and by the hot-spot search.
     */
    private final MetricsProfile profile;
    private final ExportContent content;

    /**
     * Creates an exporter for the {@code all} content tier.
     *
     * @param run     the run to export
     * @param profile the profile consulted for thresholds and the hot-spot report
     */
    public JsonExporter(@NotNull MetricsRun run, @NotNull MetricsProfile profile) {
        this(run, profile, ExportContent.ALL);
    }

    /**
     * Creates an exporter for a specific {@link ExportContent tier}.
     */
    public JsonExporter(@NotNull MetricsRun run, @NotNull MetricsProfile profile, @NotNull ExportContent content) {
        this.run = run;
        this.profile = profile;
        this.content = content;
    }

    @Override
    public void export(PrintWriter writer) throws IOException {
        // Profile name and timestamp are checked before the writer emits anything, so a missing
        // value fails with a NullPointerException instead of leaving a truncated document behind.
        String profileName = Objects.requireNonNull(run.getProfileName());
        String timestamp = Objects.requireNonNull(run.getTimestamp()).toIsoString();
        // The report exists only for the all and summary tiers; under metrics it stays null, so
        // the summary section is skipped and the registry is not filtered.
        HotSpotReport report = content == ExportContent.ALL || content == ExportContent.SUMMARY
            ? HotSpotFinder.find(run, null, profile)
            : null;
        JsonWriter json = new JsonWriter(writer);

        json.beginObject();
        // The header is compact and renders on one line, e.g. "format": {"name": "stau-metro",
        // "version": 1}.
        json.name("format").beginObject(true).name("name").value(FORMAT_NAME).name("version").value(FORMAT_VERSION).endObject();
        runMetadata(json, profileName, timestamp);
        metrics(json, report);
        // Per-element measurement tables are written only when the tier reports that it has
        // tables.
        if (content.hasTables()) {
            levels(json);
        }
        if (report != null) {
            summary(json, report);
        }
        json.endObject();
        // PrintWriter records I/O failures instead of throwing, so buffered output is pushed out
        // first and Exporter.checkWritten then inspects the writer.
        writer.flush();
        Exporter.checkWritten(writer);
    }

    private void runMetadata(JsonWriter json, String profileName, String timestamp) {
        json.name("run").beginObject();
        json.name("project").value(run.getProjectName());
        json.name("scope").value(run.getScopeName());
        json.name("profile").value(profileName);
        json.name("timestamp").value(timestamp);
        json.name("pluginVersion").value(PluginVersion.get());
        json.name("content").value(content.exportName());
        // Ids are sorted, so these arrays come out in the same order regardless of the run's
        // collection order; an empty collection is written as [].
        ids(json, "partialMetrics", run.getPartialMetrics());
        ids(json, "failedMetrics", run.getFailedMetrics());
        json.endObject();
    }

    private static void ids(JsonWriter json, @NonNls String name, Collection<Metric> metrics) {
        json.name(name).beginArray(true);
        metrics.stream().map(Metric::getId).sorted().forEach(json::value);
        json.endArray();
    }

    /** Writes the metric registry; only metrics reported in the hot spots under {@code summary}. */
    private void metrics(JsonWriter json, @Nullable HotSpotReport report) {
        // Under summary the report is non-null because export computes it for that tier. Under all
        // and metrics, listed stays null and every metric is written.
        Set<Metric> listed = content == ExportContent.SUMMARY ? crossed(Objects.requireNonNull(report)) : null;
        json.name("metrics").beginArray();
        // Levels follow enum declaration order, and metrics within a level are sorted by id.
        for (MetricLevel level : MetricLevel.values()) {
            // Sorting a clone leaves the array returned by getMetrics in its original order.
            Metric[] metrics = run.getResults(level).getMetrics().clone();
            Arrays.sort(metrics, Comparator.comparing(Metric::getId));
            for (Metric metric : metrics) {
                if (listed == null || listed.contains(metric)) {
                    metric(json, metric);
                }
            }
        }
        json.endArray();
    }

    /** The metrics named by the report's crossings. */
    private static Set<Metric> crossed(HotSpotReport report) {
        // The result is a set, so a metric crossed in several hot spots is listed once. A report
        // with no hot spots yields an empty set, and the registry array is then empty.
        return report.hotSpots().stream()
            .flatMap(hotSpot -> hotSpot.crossings().stream())
            .map(Crossing::metric)
            .collect(Collectors.toSet());
    }

    private void metric(JsonWriter json, Metric metric) {
        json.beginObject();
        json.name("id").value(metric.getId());
        json.name("level").value(metric.getLevel().exportName());
        json.name("abbreviation").value(metric.getAbbreviation());
        json.name("aggregation").value(lower(metric.getAggregation()));
        // The array is empty when the profile has no instance for the metric.
        json.name("thresholds").beginArray();
        for (Limit limit : limitsOf(metric)) {
            // Each limit is one compact object on a single line, with its enum fields in lower
            // case.
            json.beginObject(true)
                .name("level").value(lower(limit.level()))
                .name("side").value(lower(limit.side()))
                .name("value").number(ExportNumbers.decimal(limit.value()))
                .name("source").value(lower(limit.source()))
                .endObject();
        }
        json.endArray();
        json.endObject();
    }

    /**
     * The metric's effective limits, resolved against the profile's instance
     * — empty when the profile has no instance for the metric.
     */
    private List<Limit> limitsOf(Metric metric) {
        MetricInstance instance = profile.getMetricInstance(metric);
        return instance == null ? List.of() : ThresholdResolver.effectiveLimits(instance);
    }

    private void levels(JsonWriter json) {
        json.name("levels").beginArray();
        for (MetricLevel level : MetricLevel.values()) {
            MetricsResult results = run.getResults(level);
            Metric[] metrics = results.getMetrics().clone();
            // A level with no metrics is left out entirely rather than written with an empty
            // elements array.
            if (metrics.length == 0) {
                continue;
            }
            Arrays.sort(metrics, Comparator.comparing(Metric::getId));
            // Limits are resolved once per metric here, in a list parallel to the sorted metrics
            // array, rather than once for every measured element.
            List<List<Limit>> limits = Arrays.stream(metrics).map(this::limitsOf).toList();
            json.beginObject();
            json.name("level").value(level.exportName());
            json.name("elements").beginArray();
            for (String measured : results.getMeasuredObjects()) {
                json.beginObject();
                json.name("name").value(measured);
                json.name("values").beginObject();
                for (int i = 0; i < metrics.length; i++) {
                    Double value = results.getValueForMetric(metrics[i], measured);
                    // An element with no value for a metric omits that metric's key, so different
                    // elements can carry different key sets.
                    if (value == null) {
                        continue;
                    }
                    json.name(metrics[i].getId());
                    // The value's severity is assessed against the limits resolved above for the
                    // same index i.
                    measurement(json, metrics[i], value, ThresholdResolver.assess(limits.get(i), value));
                }
                json.endObject();
                json.endObject();
            }
            json.endArray();
            json.endObject();
        }
        json.endArray();
    }

    /**
     * Written compactly, e.g. {"value": 12, "severity": ...}, with nonFinite inserted before
     * severity when needed.
     */
    private static void measurement(JsonWriter json, Metric metric, double value, Assessment assessment) {
        json.beginObject(true);
        valueMembers(json, metric, value);
        json.name("severity").value(lower(assessment.severity()));
        json.endObject();
    }

    /**
     * Writes a value under the fixed key {@code value}. A non-finite measure
     * has no decimal representation: it is written as {@code null} and carried
     * exactly in a sibling {@code nonFinite} member — one key carries one
     * type, so consumers branch only on its presence.
     */
    private static void valueMembers(JsonWriter json, Metric metric, double value) {
        // For example, NaN is written as "value": null, "nonFinite": "NaN", and negative infinity
        // as "nonFinite": "-Infinity".
        if (Double.isFinite(value)) {
            json.name("value").number(ExportNumbers.value(metric, value));
        } else {
            json.name("value").nullValue();
            json.name("nonFinite").value(Double.toString(value));
        }
    }

    private void summary(JsonWriter json, HotSpotReport report) {
        json.name("summary").beginObject();
        json.name("hasThresholds").value(report.hasThresholds());
        json.name("elementCount").value(report.elementCount());
        json.name("hotSpots").beginArray();
        for (HotSpot hotSpot : report.hotSpots()) {
            json.beginObject();
            json.name("level").value(hotSpot.level().exportName());
            json.name("element").value(hotSpot.element());
            json.name("severity").value(lower(hotSpot.severity()));
            json.name("crossings").beginArray();
            for (Crossing crossing : hotSpot.crossings()) {
                json.beginObject(true);
                json.name("metric").value(crossing.metric().getId());
                valueMembers(json, crossing.metric(), crossing.value());
                json.name("severity").value(lower(crossing.severity()));
                json.name("side").value(lower(crossing.limit().side()));
                json.name("limit").number(ExportNumbers.decimal(crossing.limit().value()));
                // Unlike the crossing's value, a non-finite excess is written as a bare null with
                // no companion member.
                double excess = crossing.excess();
                if (Double.isFinite(excess)) {
                    json.name("excess").number(ExportNumbers.decimal(excess));
                } else {
                    json.name("excess").nullValue();
                }
                json.endObject();
            }
            json.endArray();
            json.endObject();
        }
        json.endArray();
        json.endObject();
    }

    /** The constant's name in lower case, as written to the document. */
    @NonNls
    private static String lower(Enum<?> constant) {
        // Locale.ROOT keeps the result independent of the default locale. Under a Turkish locale,
        // for instance, "I" would otherwise lower-case to a dotless i.
        return constant.name().toLowerCase(Locale.ROOT);
    }
}
