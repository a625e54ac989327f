/*
 * The lookup of metrics by id that reading profiles and snapshots needs; the profile repository
 * implements it over every registered metric provider.
 */
package stau.metro.profile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/**
 * Resolves metric ids to the metrics known to the plug-in.
 */
@FunctionalInterface
public interface MetricRepository {

  /**
   * @param id the {@link Metric#getId() metric id}
   * @return the metric with that id, or {@code null} when no provider has it
   */
  @Nullable Metric getMetric(@NotNull String id);
}
