/*
 * Formats doubles for the exporters as plain decimal text, never in exponent form. NaN and the
 * infinities are returned as Double.toString text by every method.
 */
package stau.metro.export;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;

/**
 * Kanonische Dezimaldarstellung der Zahlen in den Exporten: ohne Exponent-Form
 * und ohne nachgestellte Nullen.
 */
final class ExportNumbers {

	private ExportNumbers() {
	}

	/**
	 * Der Wert in Zählform: summierte und ganzzahlige Einzelwerte ohne Nachkommastellen,
	 * sonst als Dezimalwert.
	 */
	static @NonNls @NotNull String value(@NotNull Metric metric, double value) {
		if (!Double.isFinite(value)) return Double.toString(value);
		final Aggregation aggregation = metric.getAggregation();
		// SUM values are truncated toward zero, and so is any whole NONE value. For example, NONE
		// 3.0 gives "3", NONE 3.5 goes on to decimal as "3.5", and SUM 2.7 gives "2".
		if (aggregation == Aggregation.SUM || (aggregation == Aggregation.NONE && value == Math.rint(value))) {
			return new BigDecimal(value).toBigInteger().toString();
		}
		return decimal(value);
	}

	/** Ein Verhältnis in Prozent, auf zwei Nachkommastellen gerundet. */
	static @NonNls @NotNull String percent(double ratio) {
		if (!Double.isFinite(ratio)) return Double.toString(ratio);
		// For example, 0.12345 becomes 12.345 and rounds half-up to "12.35%", while 0.5 becomes
		// 50.00 and is stripped to "50%".
		return BigDecimal.valueOf(ratio).movePointRight(2).setScale(2, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString() + "%";
	}

	/** Ein Dezimalwert ohne nachgestellte Nullen. */
	static @NonNls @NotNull String decimal(double value) {
		if (!Double.isFinite(value)) return Double.toString(value);
		// valueOf starts from the shortest Double.toString form, so 0.1 prints "0.1" and 1e-7
		// prints "0.0000001".
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
