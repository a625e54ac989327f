/*
 * Formats plain numbers, percentages and signed differences in the current plugin locale. Percent
 * mode multiplies by 100 and adds a suffix. The minimum fraction digits is zero, so trailing zeros
 * are dropped, and the default maximum is 2 digits, or 1 for percent. The step overload widens the
 * maximum so that values one step apart still print differently.
 */
package stau.metro.i18n;

import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;

public final class NumberTexts {

    private static final double TOLERANCE = 1e-9;
    private static final int DEFAULT_DIGITS = 2;
    private static final int DEFAULT_PERCENT_DIGITS = 1;
    private static final int MAX_STEP_DIGITS = 6;

    private NumberTexts() {}

    public static @NotNull String format(final double value, final boolean percent) {
        return format(value, percent, percent ? DEFAULT_PERCENT_DIGITS : DEFAULT_DIGITS);
    }

    public static @NotNull String formatCount(final double value) {
        return format(value, false);
    }

    public static @NotNull String format(final double value, final boolean percent, final double step) {
        // For example, a non-percent step of 0.005 needs 3 digits, so max(2, 3) gives 3. A coarse
        // step such as 0.5 keeps the default 2.
        final int digits = Math.max(percent ? DEFAULT_PERCENT_DIGITS : DEFAULT_DIGITS, stepDigits(step, percent));
        return format(value, percent, digits);
    }

    public static @NotNull String formatDelta(final double delta, final boolean percent) {
        final String number = numberFormat(percent ? DEFAULT_PERCENT_DIGITS : DEFAULT_DIGITS).format(
                Math.abs(percent ? delta * 100.0 : delta));
        // The sign is added by hand after formatting the absolute value, so zero gets no sign and
        // negatives use a plain hyphen.
        final String magnitude = delta > 0 ? "+" + number : delta < 0 ? "-" + number : number;
        // Percent deltas are percentage points. For example, 0.025 gives +2.5 pp.
        return percent ? magnitude + " pp" : magnitude;
    }

    private static String format(final double value, final boolean percent, final int digits) {
        final String number = numberFormat(digits).format(percent ? value * 100.0 : value);
        return percent ? number + "%" : number;
    }

    private static int stepDigits(final double step, final boolean percent) {
        final double magnitude = Math.abs(percent ? step * 100.0 : step);
        // A zero, negative, NaN or infinite step returns 0 digits, which leaves the default in
        // charge. The negated comparison is what catches NaN.
        if (!(magnitude > 0) || Double.isInfinite(magnitude)) return 0;
        for (int digits = 0; digits <= MAX_STEP_DIGITS; digits++) {
            final double scaled = magnitude * Math.pow(10, digits);
            // The tolerance absorbs binary rounding of decimal steps, and it becomes relative once
            // the scaled value exceeds 1.
            if (Math.abs(scaled - Math.rint(scaled)) < TOLERANCE * Math.max(1.0, scaled)) return digits;
        }
        // Steps that are still fractional after six decimal shifts are capped at 6 digits.
        return MAX_STEP_DIGITS;
    }

    private static NumberFormat numberFormat(final int maxFractionDigits) {
        final NumberFormat numberFormat = NumberFormat.getNumberInstance(StauLocale.current());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(maxFractionDigits);
        return numberFormat;
    }
}
