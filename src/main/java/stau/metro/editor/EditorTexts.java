/*
 * Builds the localized strings shown for metric values: short hint parts with abbreviations,
 * tooltip parts with display names, and inspection problem texts. Per-metric parts are built
 * first, and then hint or tooltip joins them. Every text formats the value the same way. When a
 * limit is crossed, it adds the limit side's operator and the formatted limit, and it chooses an
 * error or warning message by severity.
 */
package stau.metro.editor;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.help.ThresholdTexts;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.MetroBundle;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;

/**
 * Message assembly for editor hints, tooltips and threshold problems. Values are formatted by
 * {@link MetricValueFormat}, threshold limits by {@link ThresholdTexts}.
 */
final class EditorTexts {
    private EditorTexts() {
    }

    /**
     * The hint text for one metric: its abbreviation and value, plus the crossed limit and its
     * severity when the value crosses one.
     */
    @NotNull
    @Nls
    static String hintPart(@NotNull Metric metric, double value, @NotNull Assessment assessment) {
        String shown = MetricValueFormat.format(metric, value);
        Limit crossed = assessment.crossed();
        // No crossed limit means the value is within thresholds, so only the abbreviation and
        // value are shown.
        if (crossed == null) {
            return MetroBundle.message("editor.hint.value", metric.getAbbreviation(), shown);
        }
        // Any severity other than ERROR takes the warning message; the arguments are abbreviation,
        // value, operator and limit, in that order.
        return MetroBundle.message(assessment.severity() == Severity.ERROR ? "editor.hint.error" : "editor.hint.warning",
                metric.getAbbreviation(), shown, crossed.side().operator(),
                ThresholdTexts.formatLimit(metric, crossed.value()));
    }

    /** Joins the hint's metric parts into the whole hint. */
    @NotNull
    @Nls
    static String hint(@NotNull List<String> parts) {
        return join(parts);
    }

    /**
     * One metric's part of the tooltip: its display name and value, plus the crossed limit and its
     * severity when the value crosses one.
     */
    @NotNull
    @Nls
    static String tooltipPart(@NotNull Metric metric, double value, @NotNull Assessment assessment) {
        String shown = MetricValueFormat.format(metric, value);
        Limit crossed = assessment.crossed();
        if (crossed == null) {
            return MetroBundle.message("editor.hint.tooltip.value", metric.getDisplayName(), shown);
        }
        return MetroBundle.message(assessment.severity() == Severity.ERROR ? "editor.hint.tooltip.error"
                        : "editor.hint.tooltip.warning", metric.getDisplayName(), shown, crossed.side().operator(),
                ThresholdTexts.formatLimit(metric, crossed.value()));
    }

    /** The tooltip: the joined parts, with the profile name when there is one. */
    @NotNull
    @Nls
    static String tooltip(@NotNull List<String> parts, @Nullable String profileName) {
        // A null profile name selects a separate message that has no profile placeholder.
        return profileName == null ? MetroBundle.message("editor.hint.tooltip.no-profile", join(parts))
                : MetroBundle.message("editor.hint.tooltip", profileName, join(parts));
    }

    /** The problem description for a value that crosses a limit with the given severity. */
    @NotNull
    @Nls
    static String problem(@NotNull Metric metric, double value, @NotNull Limit crossed, @NotNull Severity severity) {
        // Unlike the hint and tooltip parts, the severity is passed in rather than read from an
        // assessment.
        return MetroBundle.message(severity == Severity.ERROR ? "inspection.threshold.problem.error"
                        : "inspection.threshold.problem.warning", metric.getDisplayName(),
                MetricValueFormat.format(metric, value), crossed.side().operator(),
                ThresholdTexts.formatLimit(metric, crossed.value()));
    }

    @Nls
    private static String join(List<String> parts) {
        // Folds the parts pairwise through the bundle's joined pattern: [a, b, c] becomes
        // joined(joined(a, b), c). A single part is returned unchanged, and an empty list gives an
        // empty string.
        return parts.stream().reduce((first, second) -> MetroBundle.message("summary.joined", first, second)).orElse("");
    }
}
