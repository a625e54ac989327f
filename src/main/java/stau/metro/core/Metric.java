/*
 * Describes a metric: its identity, the level of element it measures, how its values aggregate,
 * and a factory for the computation that produces them. Saturation and run inputs are optional and
 * default to none.
 */
package stau.metro.core;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A software metric. */
public interface Metric {

  /**
   * Shared zero-length array for wherever an empty Metric array is needed.
   */
  Metric[] EMPTY_ARRAY = new Metric[0];

  @NonNls
  @NotNull String getId();

  @NotNull
  String getDisplayName();

  @NotNull
  String getAbbreviation();

  @NotNull MetricLevel getLevel();

  /** Creates what computes this metric. */
  @NotNull MetricComputation createComputation();

  @NotNull Aggregation getAggregation();

  /** Whether this metric is aggregated recursively; only package sums and ratios can be. */
  boolean isRecursive();

  /**
   * The saturation threshold of a {@link Aggregation#NONE none} metric, or {@code null} where there
   * is none.
   */
  default @Nullable Double getSaturation() {
    return null;
  }

  /** The inputs the metric's computation needs for a run. */
  default @NotNull List<RunInput<?>> getInputs() {
    return List.of();
  }
}
