/*
 * Turns a metric's numeric value into display text in the current plugin locale. The shape depends
 * on the metric's aggregation kind, and values at or above the metric's saturation are capped.
 * format checks, in order, null, non-finite values and saturation, and only then dispatches on
 * aggregation. saturationText renders the cap either as a grouped integer or as a power of ten
 * with a superscript exponent.
 */
package stau.metro.i18n;

import java.text.NumberFormat;
import java.util.Locale;

import stau.metro.core.Metric;

public final class MetricValueFormat {

    private static final String SUPERSCRIPT_DIGITS = "⁰¹²³⁴⁵⁶⁷⁸⁹";

    private MetricValueFormat() {}

    public static String format(final Metric metric, final Double value) {
        return format(metric, value, false);
    }

    public static String format(final Metric metric, final Double value, final boolean average) {
        // A null value means there is no value and yields an empty string.
        if (value == null) return "";
        final Locale locale = StauLocale.current();
        // NaN and infinities skip the saturation and aggregation logic, and NumberFormat renders
        // them with the locale's symbols.
        if (!Double.isFinite(value)) return NumberFormat.getNumberInstance(locale).format(value);
        final Double saturation = metric.getSaturation();
        // For example, saturation 1000 with value 1500 gives ">10³", and with value exactly 1000
        // it also gives ">10³".
        if (saturation != null && value >= saturation) return ">" + saturationText(saturation, locale);
        return switch (metric.getAggregation()) {
            // RATIO values are fractions, so 0.256 becomes 25.60%, always with two decimals.
            case RATIO -> twoDecimals(locale).format(value * 100) + "%";
            case AVERAGE -> twoDecimals(locale).format(value);
            case SUM -> average
                    ? twoDecimals(locale).format(value)
                    : NumberFormat.getIntegerInstance(locale).format(value.longValue());
            // Whole values print as integers unless averaging. For example, 3.0 gives 3 but 3.5
            // gives 3.50.
            case NONE -> value == Math.rint(value) && !average
                    ? NumberFormat.getIntegerInstance(locale).format(value.longValue())
                    : twoDecimals(locale).format(value);
        };
    }

    static String saturationText(final double saturation, final Locale locale) {
        final long magnitude = (long) saturation;
        int exponent = 0;
        long power = 1;
        // Finds the smallest power of ten not below magnitude. For 1000 the loop ends with power
        // 1000 and exponent 3. The guard stops the multiplication before it would overflow a long.
        for (; power < magnitude && power <= Long.MAX_VALUE / 10; power *= 10) exponent++;
        // Falls back to a plain integer in three cases: saturation has a fraction, it is not an
        // exact power of ten (250 ends with power 1000), or it is below 100 (10 gives exponent 1).
        if (magnitude != saturation || power != magnitude || exponent < 2)
            return NumberFormat.getIntegerInstance(locale).format(magnitude);
        final StringBuilder pretty = new StringBuilder("10");
        for (final char digit : Integer.toString(exponent).toCharArray())
            pretty.append(SUPERSCRIPT_DIGITS.charAt(digit - '0'));
        return pretty.toString();
    }

    private static NumberFormat twoDecimals(final Locale locale) {
        final NumberFormat formatter = NumberFormat.getNumberInstance(locale);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        return formatter;
    }
}
