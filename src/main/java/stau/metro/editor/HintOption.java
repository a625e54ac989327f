/*
 * Enumerates the editor hint switches. Each switch pairs a stored identifier and a default on or
 * off state with the metric IDs whose hints it turns on. ONLY_BEYOND_THRESHOLDS governs no metric.
 */
package stau.metro.editor;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** One of the editor hints' switches, with its identifier, default state and governed metrics. */
enum HintOption {
    /**
     * For the metric switches, the identifier equals the single governed metric ID;
     * CLASS_SOURCE_LINES is the exception, since it governs two IDs.
     */
    CYCLOMATIC_COMPLEXITY("method.cc", true, List.of("method.cc")),
    COGNITIVE_COMPLEXITY("method.cognitive-complexity", true, List.of("method.cognitive-complexity")),
    NESTED_BLOCK_DEPTH("method.nbd", false, List.of("method.nbd")),
    METHOD_SOURCE_LINES("method.ncloc", false, List.of("method.ncloc")),
    WEIGHTED_METHOD_COMPLEXITY("class.wmc", true, List.of("class.wmc")),
    /**
     * One switch covers the source-line hints of both classes and interfaces.
     */
    CLASS_SOURCE_LINES("class.ncloc", false, List.of("class.ncloc", "interface.ncloc")),
    ONLY_BEYOND_THRESHOLDS("only-beyond-thresholds", false, List.of());

    @NonNls
    private final String id;
    private final boolean enabledByDefault;
    private final List<String> metricIds;

    HintOption(@NonNls String id, boolean enabledByDefault, List<String> metricIds) {
        this.id = id;
        this.enabledByDefault = enabledByDefault;
        this.metricIds = metricIds;
    }

    /** The option's identifier. */
    @NonNls
    @NotNull
    String id() {
        return id;
    }

    boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    /** The metric IDs a switch governs; empty for switches that are not metric hints. */
    @NotNull
    List<String> metricIds() {
        return metricIds;
    }
}
