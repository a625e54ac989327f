/*
 * Turns typed threshold text into a double, checks it before it becomes a limit, and turns stored
 * values back into display text. parse accepts either separator through NUMBER and rejects
 * locale-grouped input through isGrouped. parseAllowed then applies isAllowed's range for the
 * metric's aggregation, and invalidKey runs parse again to pick the message for whichever step
 * failed. formatNumber and toPercent go the other way through BigDecimal, so display strings use
 * the double's shortest decimal form. incoherence checks a whole limit set, looking up each side's
 * warning and error through limitValue.
 */
package stau.metro.ui.thresholds;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.i18n.StauLocale;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.thresholds.Limit;

/**
 * Parsing, plausibility and value formatting for threshold input.
 * <p>
 * Input accepts either {@code .} or {@code ,} as decimal separator; displayed values use the
 * {@link StauLocale} locale. Input that looks like digits grouped by the current locale's grouping separator
 * (for example, the German locale uses {@code .}) is rejected because the parsed value would be wrong by
 * orders of magnitude.
 */
final class ThresholdInput {
    private ThresholdInput() {
    }

    /**
     * An optional minus, then digits with an optional separator and optional fraction digits, or a
     * separator followed by digits: "5", "5.", "-,5" and "0.25" match, while "", "-", ".", "1e3"
     * and "+5" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+([.,]\\d*)?|[.,]\\d+)");

    /**
     * One to three digits without a leading zero, one separator, then exactly three digits:
     * "1.234" and "-12,500" match, but "0.123", "1.2345" and "1.234.567" do not.
     */
    private static final Pattern LOOKS_GROUPED = Pattern.compile("-?[1-9]\\d{0,2}[.,]\\d{3}");

    /**
     * The typed number, or null when the text is not a plain number.
     * <p>
     * Separator-grouped input (for example {@code 1.234} in the German locale) is rejected rather than taken
     * as {@code 1.234}.
     *
     * @param text the input
     * @return the value, or null when the input is not a plain number in this locale
     */
    static @Nullable Double parse(String text) {
        String trimmed = text.trim();
        // Grouping is checked only after the shape test passes, so in the German locale "1.234"
        // gives null while "1,234" goes on to be read as 1.234.
        if (!NUMBER.matcher(trimmed).matches() || isGrouped(trimmed)) {
            return null;
        }
        // Replacing the comma lets Double.parseDouble read both separators, and a trailing
        // separator still parses, so "5." gives 5.0.
        double value = Double.parseDouble(trimmed.replace(',', '.'));
        // A digit run too long for a double parses to infinity, and that becomes null here instead
        // of a limit.
        return Double.isFinite(value) ? value : null;
    }

    /** Whether the input looks like separator-grouped digits in the current locale, such as {@code 1.234}. */
    private static boolean isGrouped(String text) {
        // The separator is looked up from StauLocale on every call. In a locale that groups with a
        // comma, "1,234" is rejected and "1.234" is read as 1.234.
        char group = DecimalFormatSymbols.getInstance(StauLocale.current()).getGroupingSeparator();
        return LOOKS_GROUPED.matcher(text).matches() && text.indexOf(group) >= 0;
    }

    /**
     * Whether a threshold for {@code metric} may take the value {@code value}. Summed counts and ratios are
     * non-negative.
     *
     * @param metric the metric
     * @param value  the value
     * @return true when plausible
     */
    static boolean isAllowed(Metric metric, double value) {
        return switch (metric.getAggregation()) {
            // The switch has no default, so a new Aggregation constant will not compile here until
            // it is given a range. Zero is allowed for sums and ratios.
            case SUM, RATIO -> value >= 0;
            case AVERAGE, NONE -> true;
        };
    }

    /**
     * {@link #parse(String)} plus the metric's plausibility range.
     */
    static @Nullable Double parseAllowed(Metric metric, String text) {
        Double value = parse(text);
        // Unparseable text and a disallowed value both give null here; invalidKey tells the two
        // cases apart.
        return value != null && isAllowed(metric, value) ? value : null;
    }

    /**
     * The message key explaining why {@link #parseAllowed} rejected {@code text} - an unparseable text gets
     * the number hint, a parsed but disallowed value gets the metric's range hint.
     *
     * @param metric the metric it was meant for
     * @param text   the rejected input
     * @return the bundle key
     */
    static @PropertyKey(resourceBundle = "messages.MetroBundle") String invalidKey(Metric metric, String text) {
        // Assumes parseAllowed already rejected text. If it parses, the range check is taken as
        // the failure, and ratio metrics get their own key.
        if (parse(text) == null) {
            return "threshold.editor.invalid.number";
        }
        return isRatio(metric) ? "threshold.editor.invalid.ratio" : "threshold.editor.invalid.count";
    }

    /**
     * Formats {@code value} for display: the number's shortest decimal form without grouping, with the
     * current locale's decimal separator.
     *
     * @param value the value
     * @return the display string
     */
    static String formatNumber(double value) {
        // valueOf goes through the double's shortest decimal string. stripTrailingZeros turns
        // 100.0 into 1E+2, which toPlainString writes as "100", and 2.50 becomes "2.5". NaN or an
        // infinity makes valueOf throw, so value must be finite.
        String plain = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        char decimal = DecimalFormatSymbols.getInstance(StauLocale.current()).getDecimalSeparator();
        // Only the point is swapped, giving "2,5" in a comma locale; no grouping separator is
        // inserted.
        return plain.replace('.', decimal);
    }

    /** Whether this metric's values are ratios. */
    static boolean isRatio(Metric metric) {
        return metric.getAggregation() == Aggregation.RATIO;
    }

    /**
     * The percent display value of a ratio stored as a fraction in 0..1.
     * {@code BigDecimal.valueOf(fraction).movePointRight(2)} hands {@link #formatNumber} the shortest decimal
     * string of the double, so 0.07 displays as "7" and a non-multiple keeps its exact digits, unlike
     * multiplying by 100.
     *
     * @param fraction the ratio, 0..1
     * @return the percent value, 0..100
     */
    static double toPercent(double fraction) {
        // movePointRight only shifts the decimal point, so 0.125 becomes exactly 12.5 before it is
        // converted back.
        return BigDecimal.valueOf(fraction).movePointRight(2).doubleValue();
    }

    private static @Nullable Double limitValue(List<Limit> limits, Side side, ThresholdLevel level) {
        for (Limit limit : limits) {
            // The first limit matching both side and level wins and later duplicates are ignored;
            // null means the pair is unset.
            if (limit.side() == side && limit.level() == level) {
                return limit.value();
            }
        }
        return null;
    }

    /**
     * Checks the two severity pairs for incoherence: an error on a side must lie beyond that side's warning,
     * and a limit below the range lying above a limit above the range flags every value. Only filled pairs
     * are compared in the first check.
     *
     * @param limits the effective limits to check
     * @return the incoherence found, or null when coherent
     */
    static @Nullable Incoherence incoherence(List<Limit> limits) {
        for (Side side : Side.values()) {
            Double warning = limitValue(limits, side, ThresholdLevel.WARNING);
            Double error = limitValue(limits, side, ThresholdLevel.ERROR);
            if (warning != null && error != null) {
                // Equal values count as inverted: with an ABOVE warning of 10, an error of 10 or 5
                // is reported. The comparison is mirrored for the other side.
                boolean inverted = side == Side.ABOVE ? error <= warning : error >= warning;
                if (inverted) {
                    // Sides are checked in Side.values() order and the first inversion is
                    // returned, so when both sides are inverted only the first is reported.
                    return side == Side.ABOVE
                            ? Incoherence.ABOVE_ERROR_NOT_ABOVE_WARNING
                            : Incoherence.BELOW_ERROR_NOT_BELOW_WARNING;
                }
            }
        }
        // The infinities let an empty list, or limits on only one side, pass the check below,
        // since negative infinity is never greater than anything.
        double lowestAbove = Double.POSITIVE_INFINITY;
        double highestBelow = Double.NEGATIVE_INFINITY;
        for (Limit limit : limits) {
            // Every limit not on ABOVE counts as a below limit, and warnings and errors are
            // pooled.
            if (limit.side() == Side.ABOVE) {
                lowestAbove = Math.min(lowestAbove, limit.value());
            } else {
                highestBelow = Math.max(highestBelow, limit.value());
            }
        }
        // For example, a below limit at 20 and an above limit at 10 give 20 > 10. Equal values are
        // not reported.
        if (highestBelow > lowestAbove) {
            return Incoherence.EVERY_VALUE_FLAGGED;
        }
        return null;
    }

}
