/*
 * Decides which chart variants the dialog offers for one metric, which of them opens first, and
 * the tab title of each. available builds an ordered list from the metric's recursion, aggregation
 * and level, and from whether an earlier report exists. initial then picks from that list, so it
 * expects the list available produced.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;

/** The chart variants offered by the charts dialog. */
public enum ChartKind {
  /** Where do elements sit on the chosen axis. */
  DISTRIBUTION,
  /** How quickly the chosen metric accumulates across a ranked axis. */
  CUMULATIVE,
  /** How much of the total contributes per element. */
  CONCENTRATION,
  /** What moved since a stored report. */
  CHANGES,

  /**
   * Offered only for metrics at method, class or interface level, whatever their aggregation or
   * recursion.
   */
  MAP;

  /**
   * The variants worth offering for this metric: the concentration chart needs a sum to read as a
   * share of the total, and what changed needs an earlier report to compare with.
   *
   * @param hasSnapshot whether a report from an earlier run is stored, so changes can be shown
   */
  public static @NotNull List<ChartKind> available(
      final @NotNull Metric metric, final boolean hasSnapshot) {
    // Sized for all five variants; entries are added in declaration order, so tabs always appear
    // in that order.
    final List<ChartKind> kinds = new ArrayList<>(5);
    if (!metric.isRecursive()) {
      kinds.add(DISTRIBUTION);
      kinds.add(CUMULATIVE);
    }
    // A recursive SUM metric still gets no concentration chart.
    if (metric.getAggregation() == Aggregation.SUM && !metric.isRecursive()) {
      kinds.add(CONCENTRATION);
    }
    if (hasSnapshot) {
      kinds.add(CHANGES);
    }
    final MetricLevel level = metric.getLevel();
    if (level == MetricLevel.METHOD || level == MetricLevel.CLASS || level == MetricLevel.INTERFACE)
      kinds.add(MAP);
    // Returns an unmodifiable copy, so callers cannot add or drop tabs.
    return List.copyOf(kinds);
  }

  /**
   * The variant opened first: what changed when the earlier report makes it possible, otherwise the
   * first one offered.
   */
  public static @NotNull ChartKind initial(final @NotNull List<ChartKind> kinds) {
    // kinds must not be empty, since get(0) would throw; for example [DISTRIBUTION, CUMULATIVE,
    // CHANGES] opens on CHANGES, while [DISTRIBUTION, CUMULATIVE] opens on DISTRIBUTION.
    return kinds.contains(CHANGES) ? CHANGES : kinds.get(0);
  }

  /** The tab title shown in the dialog. */
  public @Nls @NotNull String title() {
    return switch (this) {
      case DISTRIBUTION -> MetroBundle.message("charts.tab.distribution");
      case CUMULATIVE -> MetroBundle.message("charts.tab.cumulative");
      case CONCENTRATION -> MetroBundle.message("charts.tab.concentration");
      case CHANGES -> MetroBundle.message("charts.tab.changes");
      case MAP -> MetroBundle.message("charts.tab.map");
    };
  }
}
