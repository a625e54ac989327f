/*
 * Turns a metric's aggregation and recursive flag into one word, then uses that word both to build
 * the bundle key and as the fallback text. Because key and description share word(), the looked-up
 * entry and the fallback always name the same aggregation.
 */
package stau.metro.catalog;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.i18n.MetricHelpBundle;

/**
 * The short aggregation descriptions: a parenthesized explanation of how the value is
 * formed from the elements. The entries are {@code type.<word>.description}, with
 * {@code <word>} one of {@code count}, {@code score}, {@code average} and {@code ratio},
 * prefixed with {@code recursive} for recursive metrics. A missing entry falls back to the
 * plain aggregation word. The entries live in the {@link MetricHelpBundle}.
 */
public final class MetricTypeTexts {

    /**
     * Private constructor, so only the static members are used.
     */
    private MetricTypeTexts() {
    }

    /** The bundle key of the description of an aggregation, eg {@code type.recursiveaverage.description}. */
    public static @NotNull
    @NonNls String key(@NotNull final Aggregation aggregation, final boolean recursive) {
        // For SUM and not recursive this gives type.count.description.
        return "type." + word(aggregation, recursive) + ".description";
    }

    /**
     * The description to display after the aggregation name in parentheses. Falls back to
     * the plain aggregation word when an entry is missing.
     */
    public static @NotNull
    @Nls String description(@NotNull final Metric metric) {
        // Aggregation and recursive flag are read from the metric and passed to the same key()
        // that callers can use directly.
        final String found = MetricHelpBundle.find(key(metric.getAggregation(), metric.isRecursive()));
        // On a miss the raw word is shown; a recursive NONE metric displays recursivescore.
        return found != null ? found : word(metric.getAggregation(), metric.isRecursive());
    }

    @NonNls
    private static String word(final Aggregation aggregation, final boolean recursive) {
        // The switch expression has no default, so a constant added to Aggregation without a case
        // here stops it compiling.
        final String word = switch (aggregation) {
            case SUM -> "count";
            case NONE -> "score";
            case AVERAGE -> "average";
            case RATIO -> "ratio";
        };
        // The prefix is joined without a separator, so recursive RATIO becomes recursiveratio.
        return recursive ? "recursive" + word : word;
    }
}
