/*
 * Turns metric levels, threshold bands and limits into localized label text for the charts, all
 * through MetroBundle message keys. zone supplies the band word that zoneChange and limit then
 * embed in larger messages. The switches have no default branch, so a new enum constant becomes a
 * compile error instead of a silent gap.
 */
package stau.metro.ui.charts;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.ThresholdLevel;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.Source;

/** Axis and annotation labels shared by the chart variants. */
public final class ChartTexts {

  /**
   * Switch dispatch. A new {@link MetricLevel} must fail compilation here rather than display a wrong
   * word.
   *
   * @param level the level the axis counts
   */
  public static @Nls @NotNull String elements(final @NotNull MetricLevel level) {
    return switch (level) {
      case METHOD -> MetroBundle.message("charts.axis.elements.method");
      case CLASS -> MetroBundle.message("charts.axis.elements.class");
      case INTERFACE -> MetroBundle.message("charts.axis.elements.interface");
      case PACKAGE -> MetroBundle.message("charts.axis.elements.package");
      case MODULE -> MetroBundle.message("charts.axis.elements.module");
      case FILE_TYPE -> MetroBundle.message("charts.axis.elements.file.type");
      case PROJECT -> MetroBundle.message("charts.axis.elements.project");
    };
  }

  /**
   * The value axis title: the metric name with its abbreviation.
   *
   * @param metric the metric shown
   */
  public static @Nls @NotNull String axisTitle(final @NotNull Metric metric) {
    // The display name and the abbreviation go in as the message's two arguments, in that order.
    return MetroBundle.message(
        "charts.axis.metric", metric.getDisplayName(), metric.getAbbreviation());
  }

  /**
   * Switch dispatch. A new {@link Severity} must fail compilation here rather than display nothing.
   *
   * @param zone the zone the word names
   */
  public static @Nls @NotNull String zone(final @NotNull Severity zone) {
    return switch (zone) {
      case OK -> MetroBundle.message("charts.zone.ok");
      case WARNING -> MetroBundle.message("charts.zone.warning");
      case ERROR -> MetroBundle.message("charts.zone.error");
      // NONE skips the bundle and yields an empty string, so callers get no band word for it.
      case NONE -> "";
    };
  }

  /**
   * A phrase for a band change. An explicit {@link Severity#NONE} on either side contributes an
   * empty word.
   *
   * @param from the band before the change
   * @param to the band after the change
   */
  public static @Nls @NotNull String zoneChange(
      final @NotNull Severity from, final @NotNull Severity to) {
    // Both bands go through zone, so zoneChange(OK, ERROR) passes the ok word and then the error
    // word as the two message arguments.
    return MetroBundle.message("charts.zone.change", zone(from), zone(to));
  }

  /** A limit's level, side, value and source as one line. */
  public static @Nls @NotNull String limit(final @NotNull Limit limit, final boolean percent) {
    // A WARNING level reads as the warning word and every other level as the error word. Likewise
    // only a REFERENCE source is labelled as reference, and any other source as profile. The value
    // is formatted through NumberTexts with the percent flag.
    return MetroBundle.message(
        "charts.limit",
        zone(limit.level() == ThresholdLevel.WARNING ? Severity.WARNING : Severity.ERROR),
        limit.side().operator(),
        NumberTexts.format(limit.value(), percent, limit.value()),
        limit.source() == Source.REFERENCE
            ? MetroBundle.message("charts.source.reference")
            : MetroBundle.message("charts.source.profile"));
  }

  /**
   * No instances; every member is static.
   */
  private ChartTexts() {}
}
