/*
 * Tallies how many of a metric's values cross its warning limits and its error limits, for display
 * beside the thresholds. The static factory splits the limits by level once, then walks the
 * values, and a small helper checks each value against one group of limits.
 */
package stau.metro.ui.thresholds;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.profile.ThresholdLevel;
import stau.metro.thresholds.Limit;

/**
 * How many of a metric's values cross the given warning and error limits.
 *
 * @param total      values counted (null and NaN values are skipped).
 * @param warning    how many cross at least one warning limit.
 * @param error      how many cross at least one error limit.
 * @param hasWarning whether any warning limit was given.
 * @param hasError   whether any error limit was given.
 */
record ThresholdCounts(int total, int warning, int error, boolean hasWarning, boolean hasError) {

  /** Counts the values against the given limits, tallying each in its warning and/or error count. */
  static @NotNull ThresholdCounts of(@NotNull List<Limit> limits, @NotNull Collection<Double> values) {
    // Limits of any level other than WARNING or ERROR fall into neither list and are ignored.
    var warnings = limits.stream().filter(l -> l.level() == ThresholdLevel.WARNING).toList();
    var errors = limits.stream().filter(l -> l.level() == ThresholdLevel.ERROR).toList();
    int total = 0;
    int warning = 0;
    int error = 0;
    for (Double v : values) {
      if (v == null || v.isNaN()) {
        continue; // null and NaN values are not counted at all
      }
      total++;
      // The checks are independent: a value crossing both a warning and an error limit adds one to
      // each count.
      if (crosses(warnings, v)) {
        warning++;
      }
      if (crosses(errors, v)) {
        error++;
      }
    }
    // The flags record whether limits existed, so a zero count with no limits can be told apart
    // from a zero count where nothing crossed.
    return new ThresholdCounts(total, warning, error, !warnings.isEmpty(), !errors.isEmpty());
  }

  /**
   * Stops at the first crossed limit, so a value counts once however many limits it crosses; an
   * empty list always gives false.
   */
  private static boolean crosses(List<Limit> limits, double value) {
    for (Limit l : limits) {
      if (l.side().isCrossedBy(value, l.value())) {
        return true;
      }
    }
    return false;
  }
}
