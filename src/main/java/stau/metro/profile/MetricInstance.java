/*
 * One metric as a profile holds it: whether it is enabled and one threshold setting for each side
 * and level. A new instance is disabled with every setting Inherit, which is the default a
 * compact profile leaves out. Equality is by value (metric id, enabled flag, settings), so a copy
 * equals its original until either changes. The natural order follows the metric's display name
 * in the current plug-in language, then its id.
 */
package stau.metro.profile;

import java.text.Collator;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.i18n.StauLocale;

/**
 * The settings of one metric within a metrics profile.
 */
public final class MetricInstance implements Comparable<MetricInstance> {

  private final Metric metric;
  private boolean enabled = false;
  /** Indexed by {@link #slot}: side-major, level-minor. */
  private final ThresholdSetting[] thresholds = new ThresholdSetting[Side.values().length * ThresholdLevel.values().length];

  /** A disabled instance of the metric with every threshold setting {@link ThresholdSetting#INHERIT}. */
  public MetricInstance(@NotNull Metric metric) {
    this.metric = metric;
    Arrays.fill(thresholds, ThresholdSetting.INHERIT);
  }

  /** An independent copy of the instance. */
  public MetricInstance(@NotNull MetricInstance copy) {
    this.metric = copy.metric;
    copyFrom(copy);
  }

  public @NotNull Metric getMetric() {
    return metric;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** The setting of one side and level; never null. */
  public @NotNull ThresholdSetting getThreshold(@NotNull Side side, @NotNull ThresholdLevel level) {
    return thresholds[slot(side, level)];
  }

  /**
   * Sets one side and level. A {@link ThresholdSetting.Custom custom} value is in the units the
   * user edits, percent for ratio metrics.
   */
  public void setThreshold(@NotNull Side side, @NotNull ThresholdLevel level, @NotNull ThresholdSetting setting) {
    thresholds[slot(side, level)] = setting;
  }

  /** Takes over the enabled flag and every threshold setting of {@code source}; the metric stays. */
  public void copyFrom(@NotNull MetricInstance source) {
    enabled = source.enabled;
    System.arraycopy(source.thresholds, 0, thresholds, 0, thresholds.length);
  }

  /** Sets every threshold back to {@link ThresholdSetting#INHERIT}; the enabled flag stays. */
  public void resetThresholds() {
    Arrays.fill(thresholds, ThresholdSetting.INHERIT);
  }

  private static int slot(Side side, ThresholdLevel level) {
    return side.ordinal() * ThresholdLevel.values().length + level.ordinal();
  }

  @Override
  public int compareTo(@NotNull MetricInstance other) {
    int byName = Collator.getInstance(StauLocale.current())
        .compare(metric.getDisplayName(), other.metric.getDisplayName());
    return byName != 0 ? byName : metric.getId().compareTo(other.metric.getId());
  }

  @Override
  public boolean equals(Object o) {
    return this == o
        || o instanceof MetricInstance other
        && metric.getId().equals(other.metric.getId())
        && enabled == other.enabled
        && Arrays.equals(thresholds, other.thresholds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(metric.getId(), enabled, Arrays.hashCode(thresholds));
  }
}
