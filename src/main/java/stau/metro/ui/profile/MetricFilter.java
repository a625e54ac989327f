/*
 * The text filter of the metric tree and the threshold table: the filter text is split into
 * lower-case words, and a metric is shown when each word occurs in its name or its abbreviation.
 */
package stau.metro.ui.profile;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;

/** Matches metrics against the words of a filter text. */
public final class MetricFilter {

    private MetricFilter() {
    }

    /** The lower-case words of {@code text}; none for a blank text. */
    public static @NotNull List<String> tokenize(@NotNull String text) {
        return Arrays.stream(text.trim().split("\\s+"))
                .filter(token -> !token.isEmpty())
                .map(token -> token.toLowerCase(Locale.ROOT))
                .toList();
    }

    /** Whether every token occurs in the metric's display name or abbreviation, ignoring case. */
    public static boolean acceptsName(@NotNull Metric metric, @NotNull List<String> tokens) {
        String name = metric.getDisplayName().toLowerCase(Locale.ROOT);
        String abbreviation = metric.getAbbreviation().toLowerCase(Locale.ROOT);
        return tokens.stream().allMatch(token -> name.contains(token) || abbreviation.contains(token));
    }
}
