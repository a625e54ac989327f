/*
 * Holds one metric value that is past its limit, together with the severity and the excess. The
 * static excess function computes that excess on a single scale for both sides.
 */
package stau.metro.hotspots;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.profile.Side;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;

/**
 * One metric of one element past its effective limit — the atom every hotspot
 * list is built from.
 *
 * <p>The limit's side tells whether the metric points up or down, so
 * {@linkplain #excess() being over the limit} means the same thing either way.
 */
public record Crossing(
  @NotNull Metric metric,
  double value,
  @NotNull Limit limit,
  @NotNull Severity severity,
  double excess
) {

  /**
   * How far past the limit the value is, relative to the limit itself, so the
   * same factor reads the same for percentages and absolute counts. A zero
   * limit has no scale of its own; the distance is absolute then.
   */
  public static double excess(final double value, @NotNull final Limit limit) {
    // Above-limits subtract the limit from the value, below-limits do the reverse, so being past
    // either side is positive.
    final double over = limit.side() == Side.ABOVE
      ? value - limit.value()
      : limit.value() - value;
    // Limit 70 and value 84 above give 14 / 70 = 0.2; limit 10 and value 8 below give 2 / 10 =
    // 0.2; a zero limit with value 3 gives 3.
    return limit.value() == 0.0 ? Math.abs(over) : over / Math.abs(limit.value());
  }
}
