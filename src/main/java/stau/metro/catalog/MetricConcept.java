/*
 * Holds one concept's catalog data and fetches its four prose texts from MetricHelpBundle. The
 * texts are read through keys that textKey builds from the id, so the id must match the bundle
 * entries. thresholdsFor reads straight from the thresholds map. No text is stored in the record
 * itself, so each accessor call goes to the bundle again.
 */
package stau.metro.catalog;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetricHelpBundle;

/**
 * An abstract concept that several metrics may measure. Its prose is stored in the
 * message bundle, and its {@link #id} keys those entries.
 *
 * @param id          a stable identifier, for example {@code "method_size"}. It keys the
 *                    prose in the bundle ({@code concept.<id>.<field>}),
 * @param aspect      the quality aspect the concept belongs to,
 * @param direction   whether, for this particular concept, a high value is bad or good,
 * @param essential   whether this concept is an essential one,
 * @param metricIds   the ids of the metrics that measure this concept,
 * @param thresholds  reference thresholds keyed by metric id,
 * @param references  external references on the approach.
 */
public record MetricConcept(@NotNull String id,
                            @NotNull QualityAspect aspect,
                            @NotNull Direction direction,
                            boolean essential,
                            @NotNull List<String> metricIds,
                            @NotNull Map<String, Thresholds> thresholds,
                            @NotNull List<Reference> references) {

    /** The prose field names a concept offers. */
    @NonNls
    public static final List<String> TEXT_FIELDS = List.of("summary", "description", "purpose", "interpretation");

    /** Returns the reference thresholds of a given metric, or null if it has none. */
    public @Nullable Thresholds thresholdsFor(@NotNull String metricId) {
        // Only the thresholds map is consulted, so a metric listed in metricIds but without an
        // entry here yields null.
        return thresholds.get(metricId);
    }

    /** The (language-dependent) text of one of {@link #TEXT_FIELDS}, null when absent. */
    public @Nullable
    @Nls String summary() {
        // Whatever MetricHelpBundle.find returns for concept.<id>.summary is passed on unchanged,
        // including null.
        return MetricHelpBundle.find(textKey("summary"));
    }

    /**
     * The same lookup with the field description; for id method_size the key is
     * concept.method_size.description.
     */
    public @Nullable
    @Nls String description() {
        return MetricHelpBundle.find(textKey("description"));
    }

    /**
     * The same lookup with the field purpose.
     */
    public @Nullable
    @Nls String purpose() {
        return MetricHelpBundle.find(textKey("purpose"));
    }

    /**
     * Each accessor hard-codes one name from TEXT_FIELDS, so adding a name there adds no accessor;
     * such a field is reachable only through textKey.
     */
    public @Nullable
    @Nls String interpretation() {
        return MetricHelpBundle.find(textKey("interpretation"));
    }

    /** The bundle key of one of the prose fields, eg {@code concept.call_chain.summary}. */
    public @NotNull
    @NonNls String textKey(@NotNull @NonNls String field) {
        // The field is not checked against TEXT_FIELDS, and the id is joined as is, so an id a.b
        // gives concept.a.b.summary.
        return "concept." + id + "." + field;
    }
}
